/*
 * Collects an e-mail address and asks the server, through a presenter, to register it and send a
 * verification code. A tap trims the address and hands it to the presenter's suspending register
 * call in a coroutine. The presenter answers by setting or clearing the field's error, or by
 * calling onRegisterRequestSuccess or onRegisterRequestFailure. On success the trimmed address
 * travels as the "email_address" extra to the verification screen. The presenter is subscribed in
 * onCreate and every onResume and unsubscribed in every onPause.
 */
package com.zenvatia.printicularandroid.screen.register.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityRegisterBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.register.RegisterContract
import com.zenvatia.printicularandroid.screen.register.presenter.RegisterPresenter
import com.zenvatia.printicularandroid.screen.verification.view.RegistrationVerificationActivity
import kotlinx.coroutines.launch

/**
 * First step of registering: the e-mail address the server sends the verification code to.
 */
class RegisterActivity : DynamicLinkActivityKotlin(), RegisterContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivityRegisterBinding
    lateinit var presenter: RegisterContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Built on every onCreate with the account SDK obtained from the app's private shared
        // preferences.
        presenter = RegisterPresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
        initViews()
        // onResume subscribes again right after this, so the presenter sees two subscribe calls at
        // start.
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
        supportActionBar?.setTitle(R.string.title_register)

        binding.buttonRegister.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_register_button"
            )
            hideKeyboard()
            launch {
                presenter.register(binding.editTextRegisterEmail.text.toString().trim())
            }
        }
    }

    override fun showErrorOnEmail() {
        // The error is set on the text input layout around the field, not on the field itself.
        binding.layoutRegisterEmail.error = getString(R.string.error_invalid_email)
    }

    override fun hideErrorOnEmail() {
        // Setting null removes the error text from the layout.
        binding.layoutRegisterEmail.error = null
    }

    override fun onRegisterRequestSuccess() {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "register_succeed"
        )
        // The address is read from the field and trimmed the same way as in the click handler, so
        // the verification screen receives it in the form that was registered.
        val intent = Intent(this, RegistrationVerificationActivity::class.java)
            .putExtra("email_address", binding.editTextRegisterEmail.text.toString().trim())
        // Going back from the code screen returns to the login screen, not to this one.
        finish()
        startActivity(intent)
    }

    override fun onRegisterRequestFailure(code: String?, message: String?, title: String?) {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "register_fail",
            errorCode = code,
            errorMessage = message
        )
        // Message and title go to the dialog as the presenter gave them; unlike the profile and
        // reset screens, a blank message is not turned into null.
        showErrorDialog(message, title, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    override fun getAnalyticsName() = "RegisterActivity"
}
