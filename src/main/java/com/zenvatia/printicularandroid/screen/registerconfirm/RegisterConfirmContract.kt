package com.zenvatia.printicularandroid.screen.registerconfirm

import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the set-password screen that ends a registration and its presenter.
 */
interface RegisterConfirmContract {
    interface View : BaseView {
        fun onRegisterConfirmRequestSuccess()
        fun showPasswordErrorMessage(@StringRes errorResId: Int)
        fun onRegisterConfirmRequestFail(code: String?, message: String?)
    }

    interface Presenter {
        /**
         * [token] is the one the verified registration code gave.
         */
        suspend fun registerConfirm(email: String, password: String, passwordConfirm: String, token: String)
        fun subscribe(view: View)
        fun unsubscribe()
    }
}
