/*
 * Change-password screen for a logged-in user. onCreate builds the presenter over the shared
 * account SDK and sends a logged-out user to the login screen instead. Otherwise the save button
 * passes both fields to presenter.changePassword in a coroutine. The presenter answers through
 * onPasswordChangeSuccess, which shows a toast and closes the screen, or onPasswordChangeFailure,
 * which shows a warning dialog. The presenter is subscribed while the screen is resumed and
 * unsubscribed on pause.
 */
package com.zenvatia.printicularandroid.screen.changepassword.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivitySetPasswordBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.changepassword.ChangePasswordContract
import com.zenvatia.printicularandroid.screen.changepassword.presenter.ChangePasswordPresenter
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.login.view.LoginActivity
import kotlinx.coroutines.launch

/**
 * A logged-in user's new password; opened from the profile, which it returns to.
 */
class ChangePasswordActivity : DynamicLinkActivityKotlin(), ChangePasswordContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivitySetPasswordBinding
    lateinit var presenter: ChangePasswordContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Created before the login check because isLoggedIn is asked of the presenter.
        presenter = ChangePasswordPresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
        // Only a logged-in user can change the password.
        if (!presenter.isLoggedIn()) {
            // The login screen replaces this one; finishing before initViews leaves no button
            // wired.
            startActivity(Intent(this, LoginActivity::class.java))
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
        // Paired with the subscribe in onResume, so the presenter is detached whenever the screen
        // leaves the foreground.
        presenter.unsubscribe()
    }

    private fun initViews() {
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_change_password)
        binding.textViewSetPasswordMessage.setText(R.string.change_password_message)
        binding.buttonSavePassword.setOnClickListener {
            // Logged on every tap, before the result is known.
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_change_password_button"
            )
            // Hides the keyboard so it does not cover the result toast or dialog.
            hideKeyboard()
            // changePassword is a suspend call, so it is launched as a coroutine from the click.
            launch {
                // The screen does no checking of its own; both strings go to the presenter exactly
                // as typed, even empty.
                presenter.changePassword(
                    binding.editTextPassword.text.toString(),
                    binding.editTextPasswordConfirm.text.toString()
                )
            }
        }
    }

    override fun onPasswordChangeSuccess() {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "change_password_succeed"
        )
        Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show()
        // Closing returns to whichever screen opened this one.
        finish()
    }

    override fun onPasswordChangeFailure(message: String?, title: String?) {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "change_password_fail",
            errorCode = null,
            errorMessage = message
        )
        // The message and title come from the presenter and may be null.
        showErrorDialog(message, title, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    override fun getAnalyticsName() = "ChangePasswordActivity"
}
