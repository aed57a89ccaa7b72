package com.zenvatia.printicularandroid.screen.verification

import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between a code verification screen (registration or forgotten password) and its
 * presenter.
 */
interface VerificationContract {
    interface View : BaseView {
        /**
         * [token] is what the verified code gives; the next screen sends it with the new password.
         */
        fun onVerifySuccess(token: String)
        fun onVerifyFail(code: String?, message: String?)
        fun onResendSuccess()
        fun onResendFail(code: String?, message: String?)
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        suspend fun sendVerifyCode(code: String, email: String)
        suspend fun resendVerificationCode(email: String)
    }
}
