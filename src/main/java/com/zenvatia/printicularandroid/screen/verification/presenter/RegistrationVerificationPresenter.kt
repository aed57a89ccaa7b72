/*
 * Checks an emailed verification code, or requests a new one, through the account SDK and reports
 * each outcome to the subscribed view. SDK results and PrinticularSdkError messages reach the view
 * on the main dispatcher, and after unsubscribe they are dropped.
 */
package com.zenvatia.printicularandroid.screen.verification.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.verification.VerificationContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegistrationVerificationPresenter(
    private val sdk: UserAccountSdk
) : VerificationContract.Presenter {

    /**
     * Null until subscribe and again after unsubscribe; every callback uses a safe call, so late
     * results are discarded.
     */
    var view: VerificationContract.View? = null

    override fun subscribe(view: VerificationContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override suspend fun sendVerifyCode(code: String, email: String) {
        // A blank or whitespace-only code is rejected without calling the SDK.
        if (code.isBlank()) {
            view?.showErrorMessage(R.string.error_blank_verification_code)
            return
        }

        try {
            val verifyCodeResponse = sdk.verifyCode(code, email, true)
            withContext(Dispatchers.Main) {
                // A null response and an unsuccessful one both lead to showErrorMessage(null); a
                // missing token is passed on as an empty string.
                if (verifyCodeResponse?.success == true) {
                    view?.onVerifySuccess(verifyCodeResponse.token.orEmpty())
                } else {
                    view?.showErrorMessage(null)
                }
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.showErrorMessage(e.msg)
            }
        }
    }

    override suspend fun resendVerificationCode(email: String) {
        try {
            // Resending is done by registering the same email again.
            sdk.register(email)
            withContext(Dispatchers.Main) {
                view?.onResendSuccess()
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.showErrorMessage(e.msg)
            }
        }
    }
}
