package com.zenvatia.printicularandroid.screen.forgotpassword

import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the forgotten-password screen (e-mail entry) and its presenter.
 */
interface ForgotPasswordContract {
    interface View : BaseView {
        /**
         * The server has sent a reset code to the address.
         */
        fun onResetPasswordSuccess()
        fun onResetPasswordFail(code: String?, message: String?, title: String?)
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        suspend fun resetPassword(email: String)
    }
}
