package com.zenvatia.printicularandroid.screen.register

import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the register screen (e-mail entry) and its presenter.
 */
interface RegisterContract {
    interface View : BaseView {
        fun showErrorOnEmail()
        fun hideErrorOnEmail()

        /**
         * The server has sent the verification code to the address.
         */
        fun onRegisterRequestSuccess()
        fun onRegisterRequestFailure(code: String?, message: String?, title: String?)
    }

    interface Presenter {
        /**
         * Asks the server to create the account and send its verification code.
         */
        suspend fun register(email: String)
        fun subscribe(view: View)
        fun unsubscribe()
    }
}
