/*
 * Connects the profile screen to the account SDK. Each suspend call fetches or updates the
 * account, then switches to the main dispatcher to report the result to the attached view. A view
 * receives callbacks only between subscribe and unsubscribe; results arriving outside that window
 * are dropped. SDK errors can also send the view to the login screen when the session has ended.
 */
package com.zenvatia.printicularandroid.screen.profile.presenter

import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.screen.profile.ProfileContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfilePresenter(private val sdk: UserAccountSdk) :
    ProfileContract.Presenter {

    /**
     * Kept nullable so that results arriving after unsubscribe are skipped.
     */
    private var view: ProfileContract.View? = null

    override suspend fun updateUser(name: String, phoneNumber: String, emailAddress: String) {
        try {
            // The SDK takes the email before the phone number, which is the reverse of this
            // method's parameter order.
            val clientUser = sdk.postAccount(name, emailAddress, phoneNumber)
            withContext(Dispatchers.Main) {
                if (clientUser != null) {
                    view?.onUpdateUserSuccess(clientUser)
                } else {
                    // A null account is reported with an empty error code.
                    view?.onUpdateUserFailure("", "clientUser is null")
                }

            }
        } catch (error: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                // The failure is always reported first, and the login redirect follows only if the
                // SDK no longer considers the user logged in.
                view?.onUpdateUserFailure(error.code, error.msg)
                if (!sdk.isLoggedIn()) {
                    view?.revertToLoginScreen(error.message ?: "")
                }
            }
        }
    }

    override suspend fun getUser() {
        try {
            val clientUser = sdk.getAccount()
            withContext(Dispatchers.Main) {
                if (clientUser != null) {
                    view?.onGetUserRequestSuccess(clientUser)
                } else {
                    view?.onGetUserRequestFailure(null)
                }
            }
        } catch (error: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.onGetUserRequestFailure(error.msg)
                val isInMaintenanceMode: Boolean = error.isInMaintenanceMode()
                // Maintenance mode is checked before the login state, so at most one redirect
                // happens.
                if (isInMaintenanceMode) {
                    view?.goToMaintenanceScreen(error.errorTitle ?: "", error.message ?: "")
                } else if (!sdk.isLoggedIn()) {
                    view?.revertToLoginScreen(error.message ?: "")
                }
            }
        }
    }

    override fun logout() {
        sdk.logout()
    }

    override fun isLoggedIn(): Boolean = sdk.isLoggedIn()

    override fun subscribe(view: ProfileContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }
}
