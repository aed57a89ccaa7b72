/*
 * Drives the password-reset verification screen by checking a code through the account SDK and
 * asking it to resend a reset code. Results go to whichever view is attached: subscribe must come
 * first, and after unsubscribe they are dropped because every callback goes through the nullable
 * view. SDK calls run on the caller's coroutine context, while view callbacks are switched to the
 * main dispatcher.
 */
package com.zenvatia.printicularandroid.screen.verification.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.verification.VerificationContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ForgotPasswordVerificationPresenter(
        private val sdk: UserAccountSdk)
    : VerificationContract.Presenter {
    var view: VerificationContract.View? = null

    override fun subscribe(view: VerificationContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override suspend fun sendVerifyCode(code: String, email: String) {
        // An empty or whitespace-only code is rejected here without calling the SDK.
        if (code.isBlank()) {
            view?.showErrorMessage(R.string.error_blank_verification_code)
            return
        }

        try {
            val res = sdk.verifyCode(code, email, false)
            withContext(Dispatchers.Main) {
                // A null result and success set to false both report failure without an error code
                // or message.
                if (res != null && res.success) {
                    view?.onVerifySuccess(res.token ?: "")
                } else {
                    view?.onVerifyFail(null, null)
                }
            }
        } catch (err: PrinticularSdkError) {
            // Only PrinticularSdkError is caught, and its code and message are passed on; other
            // exceptions reach the caller.
            withContext(Dispatchers.Main) {
                view?.onVerifyFail(err.code, err.msg)
            }
        }
    }

    override suspend fun resendVerificationCode(email: String) {
        try {
            // The return value is ignored, so finishing without a PrinticularSdkError counts as a
            // successful resend.
            sdk.sendResetPasswordCode(email)
            withContext(Dispatchers.Main) {
                view?.onResendSuccess()
            }
        } catch (err: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.onResendFail(err.code, err.msg)
            }
        }
    }
}
