/*
 * Sets a new password for a forgotten one. The token of the verified reset code comes from the
 * "token" extra and the address from the "email_address" extra, which is only shown in the
 * message. A tap sends the token and both password fields to the presenter's suspending
 * resetPassword call; success launches the first screen in a cleared task and failure shows a
 * warning dialog. The presenter is subscribed in onCreate and every onResume and unsubscribed in
 * every onPause.
 */
package com.zenvatia.printicularandroid.screen.resetpassword.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivitySetPasswordBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.resetpassword.ResetPasswordContract
import com.zenvatia.printicularandroid.screen.resetpassword.presenter.ResetPasswordPresenter
import kotlinx.coroutines.launch

/**
 * New password of a forgotten one, sent with the token of the verified reset code (extras
 * "email_address", "token"). The account is then logged in.
 */
class ResetPasswordActivity : DynamicLinkActivityKotlin(), ResetPasswordContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivitySetPasswordBinding
    lateinit var presenter: ResetPasswordContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Built on every onCreate with the account SDK obtained from the app's private shared
        // preferences.
        presenter = ResetPasswordPresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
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
        supportActionBar?.setTitle(R.string.title_reset_password)
        // A missing address extra becomes "" and is inserted into the message as its format
        // argument.
        binding.textViewSetPasswordMessage.text =
            getString(R.string.reset_password_message, intent.getStringExtra("email_address").orEmpty())
        binding.buttonSavePassword.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_reset_password_button"
            )
            // The keyboard is hidden before the request is launched.
            hideKeyboard()
            launch {
                // The token is read from the intent at each tap and is "" when the extra is
                // missing; the passwords go untrimmed, so spaces count.
                presenter.resetPassword(
                    intent.getStringExtra("token").orEmpty(),
                    binding.editTextPassword.text.toString(),
                    binding.editTextPasswordConfirm.text.toString()
                )
            }
        }
    }

    override fun onResetSuccess() {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "reset_password_succeed"
        )
        // NEW_TASK with CLEAR_TASK makes the first screen the root of a fresh task, so back cannot
        // return to the reset steps.
        launchFirstScreen(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finish()
    }

    override fun onResetFailure(code: String?, message: String?) {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "reset_password_fail",
            errorCode = code,
            errorMessage = message
        )
        // ifBlank passes a blank message such as "  " as null; a null message stays null.
        showErrorDialog(message?.ifBlank { null }, null, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    override fun getAnalyticsName() = "ResetPasswordActivity"
}
