package com.zenvatia.printicularandroid.screen.register.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.extensions.isValidEmailAddress
import com.zenvatia.printicularandroid.screen.register.RegisterContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegisterPresenter(private val sdk: UserAccountSdk) : RegisterContract.Presenter {

    /**
     * Set by subscribe and cleared by unsubscribe; every view call uses a safe call, so results
     * arriving after unsubscribe are dropped.
     */
    var view: RegisterContract.View? = null

    override suspend fun register(email: String) {
        // An invalid email shows the field error and returns without calling the SDK.
        if (!email.isValidEmailAddress()) {
            view?.showErrorOnEmail()

            return
        }

        view?.hideErrorOnEmail()

        // Only PrinticularSdkError is caught; any other exception propagates to the calling
        // coroutine.
        try {
            sdk.register(email)

            // Callbacks after the SDK call switch to the main dispatcher, while the email-error
            // calls above run on the caller's dispatcher.
            withContext(Dispatchers.Main) { view?.onRegisterRequestSuccess() }
        } catch (error: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.onRegisterRequestFailure(error.code, error.msg, error.errorTitle)
            }
        }
    }

    override fun subscribe(view: RegisterContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }
}
