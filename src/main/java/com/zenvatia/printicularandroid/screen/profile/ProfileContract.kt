package com.zenvatia.printicularandroid.screen.profile

import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.ClientUser
import com.zenvatia.printicularandroid.core.BaseView

/**
 * Contract between the profile screen (view and edit the account, log out) and its presenter.
 */
interface ProfileContract {
    interface View : BaseView {
        fun onUpdateUserSuccess(clientUser: ClientUser)
        fun onUpdateUserFailure(code: String?, message: String?)
        fun onGetUserRequestSuccess(clientUser: ClientUser)
        fun onGetUserRequestFailure(message: String?)
        fun goToMaintenanceScreen(titleText: String, bodyText: String)

        /**
         * The session has ended; the user has to log in again.
         */
        fun revertToLoginScreen(errorMessage: String)
    }

    interface Presenter {
        suspend fun updateUser(name: String, phoneNumber: String, emailAddress: String)
        suspend fun getUser()
        fun logout()
        fun isLoggedIn(): Boolean
        fun subscribe(view: View)
        fun unsubscribe()
    }
}
