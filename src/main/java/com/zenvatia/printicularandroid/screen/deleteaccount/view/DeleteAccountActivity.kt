/*
 * onCreate builds the presenter over the user account SDK and finishes at once when nobody is
 * logged in; otherwise it sets up the views and subscribes. The presenter is subscribed again in
 * onResume and unsubscribed in onPause, so its callbacks reach the screen while it is in the
 * foreground. Tapping delete logs the tap, shows loading and passes the trimmed e-mail to
 * presenter.deleteAccount inside a coroutine. The result comes back through onDeleteAccountSuccess
 * or onDeleteAccountFailure, each of which hides the loading and logs its outcome.
 */
package com.zenvatia.printicularandroid.screen.deleteaccount.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.widget.doAfterTextChanged
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityDeleteAccountBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.deleteaccount.DeleteAccountContract
import com.zenvatia.printicularandroid.screen.deleteaccount.presenter.DeleteAccountPresenter
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import kotlinx.coroutines.launch

/**
 * Deletes the logged-in account (started from the settings). The user confirms by typing the
 * account's e-mail address; afterwards the app is logged out and back at its first screen.
 */
class DeleteAccountActivity : DynamicLinkActivityKotlin(), DeleteAccountContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivityDeleteAccountBinding
    lateinit var presenter: DeleteAccountContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The presenter must exist before the login check below; the SDK is given this named
        // private preferences file.
        presenter = DeleteAccountPresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
        if (!presenter.isLoggedIn()) {
            // Returning here skips initViews and subscribe, so a finished screen wires no
            // listeners.
            finish()
            return
        }
        initViews()
        presenter.subscribe(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initViews() {
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_delete_account)
        binding.editTextDeleteEmail.doAfterTextChanged { updateEmail() }
        binding.buttonDeleteAccount.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_delete_account_button"
            )
            hideKeyboard()
            showLoading()
            // The call runs inside launch, so it may suspend without blocking the click handler.
            // The outcome arrives through the view callbacks, not as a return value.
            launch {
                presenter.deleteAccount(binding.editTextDeleteEmail.text?.toString()?.trim())
            }
        }
        // Sets the button's starting state: disabled while the field is empty.
        updateEmail()
    }

    /**
     * The delete button is offered once an address has been typed.
     */
    override fun updateEmail() {
        // A blank entry counts as empty, so typing only spaces keeps the button disabled.
        binding.buttonDeleteAccount.isEnabled = !binding.editTextDeleteEmail.text.isNullOrBlank()
    }

    override fun onDeleteAccountSuccess() {
        hideLoading()
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "delete_account_succeed"
        )
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
        // screens opened under the deleted account.
        launchFirstScreen(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finish()
    }

    override fun onDeleteAccountFailure(code: String?, message: String?) {
        hideLoading()
        // The error code and message are logged as they came from the presenter, even when null.
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "delete_account_fail",
            errorCode = code,
            errorMessage = message
        )
        showErrorDialog(message, null, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    override fun getAnalyticsName() = "DeleteAccountActivity"
}
