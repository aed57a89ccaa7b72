package com.zenvatia.printicularandroid.screen.resetpassword

import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the new-password screen of a forgotten password and its presenter.
 */
interface ResetPasswordContract {
    interface View : BaseView {
        fun onResetSuccess()
        fun onResetFailure(code: String?, message: String?)
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        fun isLoggedIn(): Boolean

        /**
         * [token] is the one the verified reset code gave.
         */
        suspend fun resetPassword(token: String, password: String, passwordConfirm: String)
    }
}
