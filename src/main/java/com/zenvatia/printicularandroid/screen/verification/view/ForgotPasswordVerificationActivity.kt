/*
 * Ties the shared verification screen to the forgotten-password flow. createPresenter supplies the
 * forgotten-password presenter, and a verified code opens the password reset screen, passing on
 * the e-mail address and the token the server returned.
 */
package com.zenvatia.printicularandroid.screen.verification.view

import android.content.Intent
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.screen.resetpassword.view.ResetPasswordActivity
import com.zenvatia.printicularandroid.screen.verification.VerificationContract
import com.zenvatia.printicularandroid.screen.verification.presenter.ForgotPasswordVerificationPresenter

/**
 * Code check of a forgotten password; a verified code leads to choosing the new password.
 */
class ForgotPasswordVerificationActivity : VerificationActivity() {

    override fun createPresenter(sdk: UserAccountSdk): VerificationContract.Presenter =
        ForgotPasswordVerificationPresenter(sdk)

    override fun onVerifySuccess(token: String) {
        val intent = Intent(this, ResetPasswordActivity::class.java)
            .putExtra("email_address", email)
            .putExtra("token", token)
        // Finishing this screen before starting the next keeps it off the back stack, so Back from
        // the reset screen does not return here.
        finish()
        startActivity(intent)
    }

    override fun getAnalyticsName() = "ForgotPasswordVerificationActivity"
}
