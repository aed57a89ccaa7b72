/*
 * Defines the delete-account screen's contract: the view receives the deletion outcome and email
 * refresh requests, and the presenter deletes, reports login state and attaches or detaches a
 * view.
 */
package com.zenvatia.printicularandroid.screen.deleteaccount

import com.zenvatia.printicularandroid.core.BaseView

interface DeleteAccountContract {
    interface View : BaseView {
        fun onDeleteAccountSuccess()
        fun onDeleteAccountFailure(code: String?, message: String?)
        fun updateEmail()
    }

    interface Presenter {
        suspend fun deleteAccount(email: String?)
        fun isLoggedIn(): Boolean
        fun subscribe(view: View)
        fun unsubscribe()
    }
}
