/*
 * Deletes the user's account through the SDK and reports the outcome to the subscribed view on the
 * main dispatcher. The caller runs deleteAccount in a coroutine. A successful result logs out,
 * then reports success. A null or unsuccessful result reports failure with no code or message, and
 * a PrinticularSdkError reports its code and msg. The view is held only between subscribe and
 * unsubscribe, and a null view means the outcome is dropped.
 */
package com.zenvatia.printicularandroid.screen.deleteaccount.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.screen.deleteaccount.DeleteAccountContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteAccountPresenter(private val sdk: UserAccountSdk) : DeleteAccountContract.Presenter {
    private var view: DeleteAccountContract.View? = null

    override suspend fun deleteAccount(email: String?) {
        try {
            // A null email is sent as an empty string; this call runs on the caller's dispatcher.
            val result = sdk.deleteAccount(email.orEmpty())
            withContext(Dispatchers.Main) {
                if (result?.success == true) {
                    // Logout happens before the view is told, so the success callback sees a
                    // logged-out SDK.
                    sdk.logout()
                    view?.onDeleteAccountSuccess()
                } else {
                    view?.onDeleteAccountFailure(null, null)
                }
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.onDeleteAccountFailure(e.code, e.msg)
            }
        }
    }

    override fun isLoggedIn(): Boolean {
        return sdk.isLoggedIn()
    }

    override fun subscribe(view: DeleteAccountContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }
}
