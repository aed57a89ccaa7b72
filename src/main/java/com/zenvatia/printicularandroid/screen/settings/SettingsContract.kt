/*
 * Declares the settings screen's MVP contract. The screen subscribes its View to the Presenter and
 * forwards user actions to it: source selection, account login and logout, location changes, links
 * and clearing saved details. The Presenter answers through View callbacks. Each linked-account
 * row implements AccountView and is filled through onBindAccountView by position.
 * CountryPickerActions carries the picker's selection back.
 */
package com.zenvatia.printicularandroid.screen.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.zenvatia.photokit.models.Source
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import java.io.Serializable

interface SettingsContract {
    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()

        fun onSourceSelected(context: Context, position: Int)

        /**
         * Fills the given row with the account data for that source position.
         */
        fun onBindAccountView(view: AccountView, position: Int)

        fun loginSource(activity: Activity, source: Source, position: Int)

        /**
         * Suspending, so it must be called from a coroutine.
         */
        suspend fun onNewLocationSelected(context: Context, location: String, order: PrinticularOrder)

        /**
         * Returns nothing, so any loaded data has to be read from the presenter's state or pushed
         * to the View.
         */
        suspend fun getRegions()

        var regions: List<IClientRegion>?

        fun onTermsSelected()
        fun onPrivacySelected()

        var countryChanged: Boolean

        /**
         * Takes the SharedPreferences to clear from the caller rather than owning them.
         */
        fun clearSavedDetails(prefs: SharedPreferences)

        fun isLoggedIntoUserAccount(): Boolean
        fun getSources(): List<EnumSourceType?>

        fun logoutSource(context: Context, source: Source, position: Int)
    }

    interface View {
        fun showLocationPicker()
        fun showTermsAndConditions()
        fun showPrivacyPolicy()
        fun updateLinkedAccountsTitle()
        fun savePrintServiceSettings()
        fun setCurrentLocation(location: String)
        fun goToAddPhotos()
        fun updateAccount(position: Int)
        fun showError(message: String)
        fun setAppVersion()
        fun showDeleteDetailsConfirmation()
        fun updateDeleteAccount()
        fun setRegionName()
        fun setSavedDetails()
    }

    interface AccountView {
        fun setIcon(type: EnumSourceType?)
        fun setAccountType(text: String)
        fun setLoginStatus(status: String)
        fun setMessageTextStyle(styleRes: Int)
        fun setIconTint(colorRes: Int)
        fun showLogoutIcon()
        fun hideLogoutIcon()
        fun setLogoutIconOnClickListener(onClick: (() -> Unit)?)
    }

    /**
     * Extends Serializable so an implementation can be stored where serializable values are
     * needed, such as Bundle arguments.
     */
    interface CountryPickerActions : Serializable {
        fun onCountrySelected(country: String)
    }

}
