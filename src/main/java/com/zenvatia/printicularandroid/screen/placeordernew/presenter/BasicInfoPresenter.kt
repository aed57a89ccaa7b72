/*
 * Validates the basic-info fields of the order form and pre-fills them. Each validate method
 * checks the text, writes the verdict and the accepted value (or null) into the shared
 * BasicInfoState object, and shows or hides the matching error on the attached view.
 * getUserDetails takes name, email and phone from the SDK's cached user, then a fetched account,
 * then SharedPreferences, and passes them to the view on the main dispatcher. View calls only take
 * effect between subscribe and unsubscribe; at other times they are dropped.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import android.content.SharedPreferences
import android.telephony.PhoneNumberUtils
import androidx.core.content.edit

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.ClientUser
import com.zenvatia.printicularandroid.extensions.isValidEmailAddress
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.BasicInfoState
import com.zenvatia.printicularandroid.settings.PhoneNumberValidation

import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BasicInfoPresenter(private val sdk: UserAccountSdk, private val useLastName: Boolean = false) :
    PlaceOrderNewContract.BasicInfoPresenter {
    /**
     * Nullable, so presenter calls made while no view is subscribed do nothing instead of failing.
     */
    var view: PlaceOrderNewContract.BasicInfoView? = null

    override fun subscribe(view: PlaceOrderNewContract.BasicInfoView) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun validateUserName(value: String, showErrors: Boolean) {
        val valid = if (useLastName) {
            value.trim().isNotEmpty()
        } else {
            // Without a separate last-name field, the name must hold at least two space-separated
            // parts: "Ann Lee" splits into two and passes, while "Ann" gives one part and fails.
            value.trim().isNotBlank() && value.trim().split(" ").size > 1
        }
        BasicInfoState.validName = valid

        if (!BasicInfoState.validName) {
            if (showErrors) view?.showUserNameError(useLastName)

            BasicInfoState.name = null
        } else {
            // The error is hidden on success even when showErrors is false; only showing it is
            // gated.
            view?.hideUserNameError()

            BasicInfoState.name = value
        }
    }

    override fun validateLastName(lastName: String, showErrors: Boolean) {
        val valid = lastName.trim().isNotEmpty()
        // Unlike the other validators, both showing and hiding the error are gated by showErrors
        // here.
        if (showErrors) {
            if (!valid) {
                view?.showLastNameError()
            } else
                view?.hideLastNameError()
        }
        BasicInfoState.validSurName = valid

        if (BasicInfoState.validSurName)
            BasicInfoState.surName = lastName
        else BasicInfoState.surName = null
    }

    override fun validateEmail(value: String, showErrors: Boolean) {
        val valid = value.isValidEmailAddress()
        BasicInfoState.validEmail = valid

        if (!BasicInfoState.validEmail) {
            if (showErrors) view?.showEmailError()
            BasicInfoState.email = null
        } else {
            view?.hideEmailError()

            BasicInfoState.email = value
        }
    }

    override fun validatePhone(value: String, printServiceId: Int, countryCode: String, showErrors: Boolean) {
        // Blank input fails at once. Otherwise the trimmed number is normalized and checked
        // against the rules for this print service and country, but the value stored below is the
        // trimmed text, not the normalized one.
        val valid = if (value.trim().isNotBlank()) {
            val phoneNumber =
                PhoneNumberValidation.normalizeNumber(phoneNumber = value.trim())
            PhoneNumberValidation.validate(
                printServiceId,
                countryCode,
                phoneNumber
            )
        } else
            false
        BasicInfoState.validPhone = valid

        if (!BasicInfoState.validPhone) {
            if (showErrors) view?.showPhoneError()
            BasicInfoState.phone = null
        } else {
            view?.hidePhoneError()

            BasicInfoState.phone = value.trim()
        }
    }

    override fun formatPhoneNumber(phoneNumber: String, countryCode: String): String {
        var resultPhoneNumber = phoneNumber
        // The ROW and EU codes return the number unchanged. For any other code, a blank number, or
        // one that formatNumber returns null for, yields an empty string.
        if (!"ROW".equals(countryCode, true) && !"EU".equals(countryCode, true)) {
            if (phoneNumber.isNullOrBlank()) return ""
            resultPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, countryCode) ?: return ""
        }
        return resultPhoneNumber
    }

    // Builds the "(XXX) XXX-XXXX" form step by step while the user types.
    override fun preFormatPhoneNumber(phoneNumber: String, isDeleting: Boolean) {
        val regex = Pattern.compile("^[(][\\d]{3}[)][ ][\\d]{3}[-][\\d]{4}")
        val isFormatted = regex.matcher(phoneNumber).find()
        // Runs only while typing forward, with three or more characters, on text not already in
        // the full pattern.
        if (!isFormatted && phoneNumber.length >= 3 && !isDeleting) {
            val formatted = StringBuilder(phoneNumber.replace("\\D", ""))
            var needsCallback = false
            val patternFirstPart = Pattern.compile("^[\\d]{3}")
            val patternSecondPart = Pattern.compile("^[(][\\d]{3}[)][ ][\\d]{3}$")
            // Text starting with three digits gets brackets and a space: "555" becomes "(555) ".
            if (patternFirstPart.matcher(formatted).find()) {
                needsCallback = true
                formatted.insert(0, "(")
                formatted.insert(4, ")")
                formatted.append(" ")
            }
            // A completed second group gets the dash: "(555) 123" becomes "(555) 123-".
            if (patternSecondPart.matcher(formatted).find()) {
                needsCallback = true
                formatted.append("-")
            }
            if (needsCallback)
                this.view?.setPhoneNumberText(formatted.toString())
        }
    }

    override suspend fun getUserDetails(preferences: SharedPreferences) {
        // A logged-out user goes straight to the saved preferences. The cached client user is
        // tried before the account request.
        if (sdk.isLoggedIn()) {
            sdk.getClientUser()?.let {
                getUserDetailsFromClientUser(it)
                return
            }

            try {
                val clientUser = sdk.getAccount()
                if (clientUser != null) {
                    getUserDetailsFromClientUser(clientUser)
                    return
                }
            } catch (e: PrinticularSdkError) {
                e.printStackTrace()
            }
        }

        getUserDetailsFromPreferences(preferences)
    }

    override fun saveUserDetails(preferences: SharedPreferences, name: String, surName: String, email: String, phone: String) {
        // These keys must match the ones read back in getUserDetailsFromPreferences. The edit
        // extension applies the changes asynchronously by default.
        preferences.edit {
            putString("UserName", name)
            putString("LastName", surName)
            putString("EmailAddress", email)
            putString("PhoneNumber", phone)
        }
    }

    private suspend fun getUserDetailsFromClientUser(clientUser: ClientUser) =
        updateUserDetails(clientUser.name, clientUser.emailAddress, clientUser.phoneNumber)

    private suspend fun getUserDetailsFromPreferences(sharedPreferences: SharedPreferences) {
        // Missing keys read as empty strings, so the view always receives non-null values.
        val userName = sharedPreferences.getString("UserName", "").orEmpty()
        val email = sharedPreferences.getString("EmailAddress", "").orEmpty()
        val phone = sharedPreferences.getString("PhoneNumber", "").orEmpty()

        updateUserDetails(userName, email, phone)
    }

    private suspend fun updateUserDetails(name: String, email: String, phone: String) {
        // The view is updated on the main dispatcher whatever context the caller runs in.
        withContext(Dispatchers.Main) {
            view?.setUserDetails(name, email, phone)
        }
    }

}
