/*
 * Shows and edits the logged-in user's account through a presenter that answers through this
 * activity's View methods. onCreate builds the presenter, sends a logged-out user to the login
 * screen before any view is wired, then subscribes and starts loading the user. The load result
 * and each save result come back as success or failure callbacks; both successes fill the three
 * fields from the returned user. The presenter is subscribed in onCreate and in every onResume and
 * unsubscribed in every onPause, so each foreground period is bracketed by that pair. Logging out
 * starts the first screen in a cleared task.
 */
package com.zenvatia.printicularandroid.screen.profile.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.ClientUser
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityProfileBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.changepassword.view.ChangePasswordActivity
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.login.view.LoginActivity
import com.zenvatia.printicularandroid.screen.profile.ProfileContract
import com.zenvatia.printicularandroid.screen.profile.presenter.ProfilePresenter
import kotlinx.coroutines.launch

/**
 * The logged-in user's account: name, phone number and e-mail address to view and change, the
 * way to a new password, and logging out.
 */
class ProfileActivity : DynamicLinkActivityKotlin(), ProfileContract.View, AlwaysReadyActivity {

    /**
     * Assigned in onCreate before initViews runs; the click listeners and every View callback
     * reach the widgets only through it.
     */
    private lateinit var binding: ActivityProfileBinding
    /**
     * Not private, and assigned on every onCreate, so a recreated activity works with a new
     * presenter rather than the previous one.
     */
    lateinit var presenter: ProfileContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The account SDK is obtained from this app's private shared-preferences file, the same
        // one the other account screens pass.
        presenter = ProfilePresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
        // Checked before initViews and subscribe, so a logged-out user never gets wired buttons or
        // a user request; the return stops onCreate right after the login screen is started.
        if (!presenter.isLoggedIn()) {
            revertToLoginScreen("")
            return
        }
        initViews()
        // onResume follows onCreate, so subscribe is called twice on the way to the foreground and
        // the presenter has to accept a repeated subscribe.
        presenter.subscribe(this)
        // getUser suspends, so it runs in a coroutine launched from the activity's scope; its
        // outcome arrives in onGetUserRequestSuccess or onGetUserRequestFailure.
        launch {
            presenter.getUser()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the subscribe in onResume.
        presenter.unsubscribe()
    }

    private fun initViews() {
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_profile)

        // The three values are trimmed before they reach the presenter, e.g. " Ann " is sent as
        // "Ann"; checking them and sending the request are left to updateUser.
        binding.buttonSaveProfile.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_update_profile_button"
            )
            hideKeyboard()
            launch {
                presenter.updateUser(
                    binding.editTextProfileName.text.toString().trim(),
                    binding.editTextProfilePhone.text.toString().trim(),
                    binding.editTextProfileEmail.text.toString().trim()
                )
            }
        }
        binding.buttonChangePassword.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
        binding.buttonLogout.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_logout_button"
            )
            // The presenter logs out before the first screen is launched; the NEW_TASK and
            // CLEAR_TASK flags make that screen the root of a cleared task, and finish ends this
            // one.
            presenter.logout()
            launchFirstScreen(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            finish()
        }
    }

    /**
     * Used after both loading and saving, so the fields show the values the server returned rather
     * than what was typed.
     */
    private fun showUser(clientUser: ClientUser) {
        binding.editTextProfileName.setText(clientUser.name)
        binding.editTextProfilePhone.setText(clientUser.phoneNumber)
        binding.editTextProfileEmail.setText(clientUser.emailAddress)
    }

    override fun onGetUserRequestSuccess(clientUser: ClientUser) {
        showUser(clientUser)
    }

    override fun onGetUserRequestFailure(message: String?) {
        showErrorMessage(message)
    }

    override fun onUpdateUserSuccess(clientUser: ClientUser) {
        showUser(clientUser)
        Toast.makeText(this, R.string.profile_updated, Toast.LENGTH_SHORT).show()
    }

    override fun onUpdateUserFailure(code: String?, message: String?) {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "update_profile_fail",
            errorCode = code,
            errorMessage = message
        )
        // ifBlank turns a blank message into null, e.g. "  " is passed as no message at all, while
        // a null message stays null.
        showErrorDialog(message?.ifBlank { null }, null, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    /**
     * Finishes after starting the login screen, so going back from the login screen does not land
     * on a profile with no session.
     */
    override fun revertToLoginScreen(errorMessage: String) {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun getAnalyticsName() = "ProfileActivity"
}
