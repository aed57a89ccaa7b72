/*
 * Confirms a pending account registration by checking that the two passwords match, sending the
 * token and password to the SDK, and reporting the outcome to the attached view. subscribe sets
 * the view and unsubscribe clears it. Every view call is null-safe, so results arriving while no
 * view is attached are dropped. A PrinticularSdkError produces a failure callback followed by an
 * error dialog.
 */
package com.zenvatia.printicularandroid.screen.registerconfirm.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.registerconfirm.RegisterConfirmContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * screenName is only forwarded to the error dialog.
 */
class RegisterConfirmPresenter(
    private val sdk: UserAccountSdk,
    private val screenName: String
) : RegisterConfirmContract.Presenter {

    var view: RegisterConfirmContract.View? = null

    override suspend fun registerConfirm(email: String, password: String, passwordConfirm: String, token: String) {
        try {
            //Verify if password and confirm password match.
            if (password.isNotBlank() && passwordConfirm.isNotBlank() && password.equals(passwordConfirm, ignoreCase = false)) {
                //Do api request to confirm the registration with the token
                sdk.registerConfirm(token, password)
                // Reached only if the SDK call returned without throwing.
                withContext(Dispatchers.Main) {
                    view?.onRegisterConfirmRequestSuccess()
                }
            } else {
                view?.showPasswordErrorMessage(R.string.error_invalid_passwords_given)
            }
        } catch (error: PrinticularSdkError) {
            // Only PrinticularSdkError is caught here; any other exception propagates to the
            // caller.
            withContext(Dispatchers.Main) {
                view?.onRegisterConfirmRequestFail(error.code, error.msg)
                view?.showErrorDialog(
                    error.msg,
                    error.errorTitle,
                    DialogType.ERROR,
                    screenName,
                    error.message,
                    error.status,
                    error.code
                )
            }
        }
    }

    override fun subscribe(view: RegisterConfirmContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

}
