package com.zenvatia.printicularandroid.screen.changepassword

import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the change-password screen of a logged-in user and its presenter.
 */
interface ChangePasswordContract {
    interface View : BaseView {
        fun onPasswordChangeSuccess()
        fun onPasswordChangeFailure(message: String?, title: String?)
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        fun isLoggedIn(): Boolean
        suspend fun changePassword(password: String, passwordConfirm: String)
    }
}
