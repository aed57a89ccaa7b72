/*
 * Checks a password reset request, sends it to the account SDK and reports the result to the
 * attached view. The view is attached by subscribe and cleared by unsubscribe, and view calls are
 * null-safe, so results arriving afterwards do nothing. Only token storage and view updates move
 * to the main dispatcher.
 */
package com.zenvatia.printicularandroid.screen.resetpassword.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.resetpassword.ResetPasswordContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResetPasswordPresenter(
    private val sdk: UserAccountSdk
): ResetPasswordContract.Presenter {

    private var view: ResetPasswordContract.View? = null

    override fun subscribe(view: ResetPasswordContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override fun isLoggedIn(): Boolean = sdk.isLoggedIn()

    override suspend fun resetPassword(token: String, password: String, passwordConfirm: String) {
        // Blank fields are checked before matching, so two blank fields give the blank message,
        // and neither failure calls the SDK.
        if (password.isBlank() || passwordConfirm.isBlank()) {
            view?.showErrorMessage(R.string.password_is_blank)
            return
        } else if (password != passwordConfirm) {
            view?.showErrorMessage(R.string.passwords_do_not_match)
            return
        }

        try {
            val user = sdk.resetPassword(token, password)
            withContext(Dispatchers.Main) {
                // Success needs a returned user with a non-blank token, which is saved before the
                // view is told.
                if (user != null && user.token?.isNullOrBlank() == false) {
                    sdk.setUserAccountToken(user.token)
                    view?.onResetSuccess()
                } else {
                    view?.onResetFailure(
                        "", ""
                    )
                }
            }
        } catch (resetException: PrinticularSdkError) {
            // SDK errors pass their code and message on, and other exceptions reach the caller.
            withContext(Dispatchers.Main) {
                view?.onResetFailure(
                    resetException.code, resetException.msg
                )
            }
        }
    }
}
