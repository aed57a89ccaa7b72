/*
 * Ends a registration by setting the new account's password. The e-mail address and the token of
 * the verified code come from the intent extras "email_address" and "token"; a tap sends both with
 * the two password fields to the presenter's suspending registerConfirm call. The presenter
 * answers with a password error resource, a failure callback that only logs here, or success,
 * which launches the first screen in a cleared task. The presenter is subscribed in onCreate and
 * every onResume and unsubscribed in every onPause.
 */
package com.zenvatia.printicularandroid.screen.registerconfirm.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivitySetPasswordBinding
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.registerconfirm.RegisterConfirmContract
import com.zenvatia.printicularandroid.screen.registerconfirm.presenter.RegisterConfirmPresenter
import kotlinx.coroutines.launch

/**
 * Last step of registering: the password of the new account, sent with the token of the verified
 * code (extras "email_address", "token"). The account is then logged in.
 */
class RegisterConfirmActivity : DynamicLinkActivityKotlin(), RegisterConfirmContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivitySetPasswordBinding
    lateinit var presenter: RegisterConfirmContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Unlike the other account presenters, this one is given the screen's analytics name as
        // well as the account SDK.
        presenter = RegisterConfirmPresenter(
            UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)),
            getAnalyticsName()
        )
        initViews()
        presenter.subscribe(this)
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initViews() {
        // Read once when the views are set up; a missing extra becomes "", which is then both
        // shown in the message and sent with the request.
        val email = intent.getStringExtra("email_address").orEmpty()
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setTitle(R.string.title_register_confirm)
        // The address is inserted into the resource's format string as its argument.
        binding.textViewSetPasswordMessage.text = getString(R.string.register_confirm_message, email)
        binding.buttonSavePassword.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_register_confirm_button"
            )
            hideKeyboard()
            // The previous password error is cleared before each attempt, so any error shown
            // afterwards comes from this attempt.
            binding.layoutPasswordConfirm.error = null
            launch {
                // The passwords are sent untrimmed, so spaces count as characters; the token is
                // read from the intent at each tap and is "" when the extra is missing.
                presenter.registerConfirm(
                    email,
                    binding.editTextPassword.text.toString(),
                    binding.editTextPasswordConfirm.text.toString(),
                    intent.getStringExtra("token").orEmpty()
                )
            }
        }
    }

    /**
     * Logs success before leaving; nothing is shown on this screen.
     */
    override fun onRegisterConfirmRequestSuccess() {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "register_confirm_succeed"
        )
        // NEW_TASK with CLEAR_TASK makes the first screen the root of a fresh task, so back cannot
        // return to the registration steps.
        launchFirstScreen(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finish()
    }

    override fun showPasswordErrorMessage(@StringRes errorResId: Int) {
        // The resource id from the presenter is resolved to text here and shown under the
        // confirmation field.
        binding.layoutPasswordConfirm.error = getString(errorResId)
    }

    override fun onRegisterConfirmRequestFail(code: String?, message: String?) {
        // The presenter shows the error dialog itself.
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "register_confirm_fail",
            errorCode = code,
            errorMessage = message
        )
    }

    /**
     * Also passed to the presenter in onCreate.
     */
    override fun getAnalyticsName() = "RegisterConfirmActivity"
}
