package com.zenvatia.printicularandroid.screen.login

import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the login screen and its presenter.
 */
interface LoginContract {
    interface View : BaseView {
        fun showErrorOnEmail()
        fun hideErrorOnEmail()
        fun showErrorOnPassword()
        fun hideErrorOnPassword()
        fun onLoginRequestSuccess()

        /**
         * All three are null when the failure carries no SDK error details.
         */
        fun onLoginRequestFailure(code: String?, message: String?, title: String?)
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()

        /**
         * Validates both fields, then logs in and stores the user's token.
         */
        suspend fun login(email: String, password: String)
    }
}
