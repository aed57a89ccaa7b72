/*
 * Ties the shared verification screen to the registration flow. createPresenter supplies the
 * registration presenter, and a verified code opens the register confirmation screen, passing on
 * the e-mail address and the token the server returned.
 */
package com.zenvatia.printicularandroid.screen.verification.view

import android.content.Intent
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.screen.registerconfirm.view.RegisterConfirmActivity
import com.zenvatia.printicularandroid.screen.verification.VerificationContract
import com.zenvatia.printicularandroid.screen.verification.presenter.RegistrationVerificationPresenter

/**
 * Code check of a new registration; a verified code leads to setting the account's password.
 */
class RegistrationVerificationActivity : VerificationActivity() {

    override fun createPresenter(sdk: UserAccountSdk): VerificationContract.Presenter =
        RegistrationVerificationPresenter(sdk)

    override fun onVerifySuccess(token: String) {
        val intent = Intent(this, RegisterConfirmActivity::class.java)
            .putExtra("email_address", email)
            .putExtra("token", token)
        // Finishing this screen before starting the next keeps it off the back stack, so Back from
        // the confirmation screen does not return here.
        finish()
        startActivity(intent)
    }

    override fun getAnalyticsName() = "RegistrationVerificationActivity"
}
