/*
 * Validates the login fields on the attached view, then signs in through the SDK. Each field's
 * error is shown or hidden in turn. Only if both fields pass is `sdk.login` called. A non-blank
 * token is stored in the SDK and reported as success. Anything else is reported as a failure, with
 * the SDK error's details when one is thrown. The view is attached by `subscribe` and cleared by
 * `unsubscribe`, and every view call is null-safe, so results that arrive after unsubscribing are
 * dropped.
 */
package com.zenvatia.printicularandroid.screen.login.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.screen.login.LoginContract
import com.zenvatia.printicularandroid.util.UserAccountUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginPresenter(
    private val sdk: UserAccountSdk
) : LoginContract.Presenter {

    private var loginView: LoginContract.View? = null

    override fun subscribe(view: LoginContract.View) {
        loginView = view
    }

    override fun unsubscribe() {
        loginView = null
    }

    override suspend fun login(email: String, password: String) {
        // Both checks run before returning, so a bad email and a blank password show both errors
        // in the same pass.
        var hasError = false

        if (UserAccountUtils.isNotValidEmail(email)) {
            loginView?.showErrorOnEmail()
            hasError = true
        } else {
            loginView?.hideErrorOnEmail()
        }

        if (password.isBlank()) {
            loginView?.showErrorOnPassword()
            hasError = true
        } else {
            loginView?.hideErrorOnPassword()
        }

        // Clears the loading indicator and skips the network call when either field failed.
        if (hasError) {
            loginView?.hideLoading()
            return
        }

        try {
            val response = sdk.login(email, password)
            withContext(Dispatchers.Main) {
                // A null response or a blank token is treated as failure, reported with all-null
                // code, message and title.
                if (response != null && !response.token.isNullOrBlank()) {
                    sdk.setUserAccountToken(response.token)
                    loginView?.onLoginRequestSuccess()
                } else {
                    loginView?.onLoginRequestFailure(null, null, null)
                }
            }
        } catch (error: PrinticularSdkError) {
            // Only `PrinticularSdkError` is caught here. Its code, message and title are forwarded
            // to the view on the main dispatcher.
            withContext(Dispatchers.Main) {
                loginView?.onLoginRequestFailure(
                    error.code, error.msg, error.errorTitle
                )
            }
        }
    }
}
