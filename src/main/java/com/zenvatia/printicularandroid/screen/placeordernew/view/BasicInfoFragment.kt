/*
 * Feeds each field to the presenter on every change with errors hidden, and again from updateViews
 * with errors shown. The presenter answers through the show and hide error methods and through
 * setPhoneNumberText. The presenter is subscribed already in onCreateView, because the text
 * watchers and the coroutine that loads saved details call it before onResume. The activity calls
 * updateViews when the user places the order, and calls saveUserDetails once the order details
 * pass.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.FragmentBasicInfoBinding
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.BasicInfoPresenter
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import kotlinx.coroutines.launch

/**
 * Contact details of the order: name (and last name where the retailer asks for it), e-mail and
 * phone, checked as they are typed and filled from the account or the details saved last time.
 */
class BasicInfoFragment : BaseFragment(), PlaceOrderNewContract.BasicInfoView {
    private lateinit var binding: FragmentBasicInfoBinding
    private lateinit var presenter: PlaceOrderNewContract.BasicInfoPresenter

    override var orderChangingEventOccurredListener: ((Boolean, Boolean) -> Unit)? = null

    /**
     * Whether the retailer wants a separate last name. It decides whether the last-name field is
     * shown and validated, and it is also handed to the presenter.
     */
    private var useLastName = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBasicInfoBinding.inflate(inflater, container, false)

        val order = PrinticularApplication.getPrinticularOrder()
        // Missing print service settings count as not required.
        useLastName = order.printServiceSettings?.isLastNameRequired ?: false
        // The account SDK gets its own shared preferences file, which is separate from the file
        // that holds the saved details.
        presenter = BasicInfoPresenter(
            UserAccountSdk.getInstance(requireContext().getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)),
            useLastName
        )
        presenter.subscribe(this)

        // GONE also keeps this field out of the focus search in updateViews.
        binding.textInputLayoutLastName.visibility = if (useLastName) View.VISIBLE else View.GONE

        // Each keystroke re-checks the field without showing an error.
        binding.editTextName.afterTextChanged { presenter.validateUserName(it, false) }
        binding.editTextLastName.afterTextChanged { presenter.validateLastName(it, false) }
        binding.editTextEmail.afterTextChanged { presenter.validateEmail(it, false) }
        binding.editTextPhone.addTextChangedListener(object : TextWatcher {
            // True when the last change removed characters; replacing 1 character with 0 sets it.
            // This lets the formatter tell deleting apart from typing.
            private var isDeleting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                isDeleting = after < count
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val phone = s.toString()
                // Only US numbers are pre-formatted. The presenter may replace the text through
                // setPhoneNumberText, which fires this watcher again.
                if (getCountryCode() == "US") presenter.preFormatPhoneNumber(phone, isDeleting)
                // Reads the field afresh rather than using phone, so it validates the text the
                // formatting left behind.
                presenter.validatePhone(binding.editTextPhone.text.toString(), getPrintServiceId(), getCountryCode(), false)
            }
        })

        // Fills the fields asynchronously through setUserDetails, which checks that the fragment
        // is still attached.
        launch {
            presenter.getUserDetails(getUserDetailsPreferences())
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    /**
     * The same file is read by getUserDetails and written by saveUserDetails.
     */
    private fun getUserDetailsPreferences() =
        requireContext().getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)

    /**
     * A missing or non-numeric print service id becomes 0.
     */
    private fun getPrintServiceId(): Int =
        PrinticularApplication.getPrinticularOrder().printService?.id?.toIntOrNull() ?: 0

    /**
     * The country is found as the order would be posted, with reorders respected.
     */
    private fun getCountryCode(): String =
        PrintServiceUtils.getCountryCodeRespectReorder(requireContext(), PrinticularApplication.getPrinticularOrder())

    /**
     * Checks every field; with showErrors the invalid ones show their errors and the first of them
     * takes the focus.
     */
    override fun updateViews(showErrors: Boolean, viewToRequestFocus: Int) {
        // Validates phone, email, last name and name, in that order. With showErrors false this
        // only refreshes their validity.
        presenter.validatePhone(binding.editTextPhone.text.toString(), getPrintServiceId(), getCountryCode(), showErrors)
        presenter.validateEmail(binding.editTextEmail.text.toString(), showErrors)
        if (useLastName) presenter.validateLastName(binding.editTextLastName.text.toString(), showErrors)
        presenter.validateUserName(binding.editTextName.text.toString(), showErrors)
        if (showErrors) {
            // Focus follows screen order, name first, not the order of validation. A hidden
            // last-name layout is skipped even if it still holds an error.
            listOf(binding.textInputLayoutName, binding.textInputLayoutLastName, binding.textInputLayoutEmail, binding.textInputLayoutPhone)
                .firstOrNull { it.visibility == View.VISIBLE && it.error != null }
                ?.editText?.requestFocus()
        }
    }

    /**
     * Keeps the details for the next order.
     */
    fun saveUserDetails() {
        // The raw texts are saved, including the last-name text when its field is hidden.
        presenter.saveUserDetails(
            getUserDetailsPreferences(),
            binding.editTextName.text.toString(),
            binding.editTextLastName.text.toString(),
            binding.editTextEmail.text.toString(),
            binding.editTextPhone.text.toString()
        )
    }

    override fun setOrderChangingEventListener(unit: (Boolean, Boolean) -> Unit) {
        orderChangingEventOccurredListener = unit
    }

    override fun showUserNameError(useLastName: Boolean) {
        // With a separate last-name field the error asks for a first name; otherwise it asks for
        // the full name.
        binding.textInputLayoutName.error = getString(if (useLastName) R.string.error_first_name else R.string.error_full_name)
    }

    override fun hideUserNameError() {
        binding.textInputLayoutName.error = null
    }

    override fun showLastNameError() {
        binding.textInputLayoutLastName.error = getString(R.string.error_last_name)
    }

    override fun hideLastNameError() {
        binding.textInputLayoutLastName.error = null
    }

    override fun showEmailError() {
        binding.textInputLayoutEmail.error = getString(R.string.error_email)
    }

    override fun hideEmailError() {
        binding.textInputLayoutEmail.error = null
    }

    override fun showPhoneError() {
        binding.textInputLayoutPhone.error = getString(R.string.error_phone)
    }

    override fun hidePhoneError() {
        binding.textInputLayoutPhone.error = null
    }

    override fun setPhoneNumberText(phoneNumber: String) {
        // Setting the text only when it differs keeps the watcher from writing the same text over
        // and over. After a change, the cursor is moved to the end.
        if (binding.editTextPhone.text.toString() != phoneNumber) {
            binding.editTextPhone.setText(phoneNumber)
            binding.editTextPhone.setSelection(phoneNumber.length)
        }
    }

    override fun setUserDetails(name: String, email: String, phone: String) {
        // The details come from a coroutine and may arrive after the fragment has been detached.
        if (!isAdded) return
        binding.editTextName.setText(name)
        binding.editTextEmail.setText(email)
        binding.editTextPhone.setText(phone)
    }

    /**
     * Shorthand for the watchers that only need the final text.
     */
    private fun EditText.afterTextChanged(onChanged: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                onChanged(s.toString())
            }
        })
    }
}
