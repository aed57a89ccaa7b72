/*
 * Runs the change-password screen between its view and the user-account SDK. subscribe attaches
 * the view and unsubscribe clears it; any result that arrives after that is dropped.
 * changePassword checks that the two entries match, calls the SDK, and reports success or failure
 * on the main dispatcher.
 */
package com.zenvatia.printicularandroid.screen.changepassword.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.changepassword.ChangePasswordContract

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChangePasswordPresenter(private val sdk: UserAccountSdk) : ChangePasswordContract.Presenter {

    private var view: ChangePasswordContract.View? = null

    override fun subscribe(view: ChangePasswordContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun isLoggedIn(): Boolean = sdk.isLoggedIn()

    override suspend fun changePassword(password: String, passwordConfirm: String) {
        // A mismatch is reported on the caller's context without calling the SDK.
        if (password != passwordConfirm) {
            view?.showErrorMessage(R.string.passwords_do_not_match)
        } else {
            try {
                sdk.changePassword(password).apply {
                    withContext(Dispatchers.Main) {
                        // A null SDK result takes the failure path with no message or title. If
                        // the view was detached during the call, both branches do nothing.
                        if (this@apply == null || view == null) {
                            view?.onPasswordChangeFailure(null, null)
                        } else {
                            view?.onPasswordChangeSuccess();
                        }
                    }
                }
            } catch (e: PrinticularSdkError) {
                // SDK errors pass their own message and title to the view.
                withContext(Dispatchers.Main) {
                    view?.onPasswordChangeFailure(e.msg, e.errorTitle)
                }
            }
        }
    }
}
