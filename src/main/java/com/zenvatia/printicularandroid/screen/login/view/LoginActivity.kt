/*
 * Runs the e-mail and password login screen as the view of a LoginContract presenter, which is
 * subscribed in onCreate and in every onResume and unsubscribed in onPause. A tap on the login
 * button logs an analytics event, hides the keyboard, shows the spinner and calls the suspend
 * presenter.login in a coroutine. The presenter answers through the field error methods and the
 * success or failure callbacks. Success restarts the first screen in a fresh task, and failure
 * logs the error and shows a warning dialog; the other two buttons open the forgotten-password and
 * register screens.
 */
package com.zenvatia.printicularandroid.screen.login.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityLoginBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.forgotpassword.view.ForgotPasswordActivity
import com.zenvatia.printicularandroid.screen.login.LoginContract
import com.zenvatia.printicularandroid.screen.login.presenter.LoginPresenter
import com.zenvatia.printicularandroid.screen.register.view.RegisterActivity
import kotlinx.coroutines.launch

/**
 * Log in with e-mail and password; leads on to registering and to a forgotten password. A
 * successful login goes back to the first screen, which then shows the account's entries.
 */
class LoginActivity : DynamicLinkActivityKotlin(), LoginContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivityLoginBinding
    lateinit var presenter: LoginContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The account SDK reads the same private preferences store that the order list and order
        // details screens pass in.
        presenter = LoginPresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
        initViews()
        // On a first start, this call and the one in onResume both subscribe, so subscribe runs
        // twice in a row.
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
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_login)

        binding.buttonLogin.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_login_button"
            )
            hideKeyboard()
            showLoading()
            // launch is called on the activity itself as a coroutine scope, so the suspend login
            // call can be started from the click handler.
            launch {
                // Only the e-mail is trimmed, so leading or trailing spaces don't fail its check;
                // the password is sent as typed.
                presenter.login(
                    binding.editTextLoginEmail.text.toString().trim(),
                    binding.editTextLoginPassword.text.toString()
                )
            }
        }
        binding.buttonForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        binding.buttonRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    override fun showErrorOnEmail() {
        binding.layoutLoginEmail.error = getString(R.string.error_invalid_email)
    }

    override fun hideErrorOnEmail() {
        binding.layoutLoginEmail.error = null
    }

    override fun showErrorOnPassword() {
        binding.layoutLoginPassword.error = getString(R.string.error_blank_password)
    }

    override fun hideErrorOnPassword() {
        binding.layoutLoginPassword.error = null
    }

    override fun onLoginRequestSuccess() {
        hideLoading()
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "login_succeed"
        )
        // NEW_TASK together with CLEAR_TASK clears the existing task, so back from the first
        // screen doesn't return to login; finish also ends this activity.
        launchFirstScreen(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        finish()
    }

    override fun onLoginRequestFailure(code: String?, message: String?, title: String?) {
        hideLoading()
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "login_fail",
            errorCode = code,
            errorMessage = message
        )
        // Analytics gets the code and the message, while the dialog gets only the message and the
        // title.
        showErrorDialog(message, title, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    override fun getAnalyticsName() = "LoginActivity"
}
