/*
 * Sends a password-reset request through the account SDK and reports success or the SDK's error to
 * the attached view on the main thread. subscribe must come first, and results that arrive after
 * unsubscribe are dropped.
 */
package com.zenvatia.printicularandroid.screen.forgotpassword.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.screen.forgotpassword.ForgotPasswordContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ForgotPasswordPresenter(private val sdk: UserAccountSdk) : ForgotPasswordContract.Presenter {

    var view: ForgotPasswordContract.View? = null

    override fun subscribe(view: ForgotPasswordContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override suspend fun resetPassword(email: String) {
        try {
            // Only PrinticularSdkError is caught below; any other exception propagates to the
            // caller's coroutine.
            sdk.sendResetPasswordCode(email)
            withContext(Dispatchers.Main) {
                view?.onResetPasswordSuccess()
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.onResetPasswordFail(e.code, e.msg, e.errorTitle)
            }
        }
    }
}
