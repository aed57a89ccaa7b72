/*
 * Runs the shared verification screen. onCreate reads the address, asks the subclass for its
 * presenter through createPresenter, and wires the two buttons. A tap logs an analytics event and
 * calls the presenter's suspend method in a coroutine. The presenter answers through the View
 * callbacks: subclasses handle onVerifySuccess, while this class shows a failure of either request
 * as a warning dialog. The view is subscribed on create and again on every resume, and it is
 * unsubscribed on pause.
 */
package com.zenvatia.printicularandroid.screen.verification.view

import android.content.Context
import android.os.Bundle
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityVerificationBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.verification.VerificationContract
import kotlinx.coroutines.launch

/**
 * The screen where the user enters the 6-digit code the server e-mailed to the address in the
 * "email_address" extra. Registration and forgotten password differ only in their presenter and
 * in where a verified code leads.
 */
abstract class VerificationActivity : DynamicLinkActivityKotlin(), VerificationContract.View, AlwaysReadyActivity {

    protected lateinit var binding: ActivityVerificationBinding
    lateinit var presenter: VerificationContract.Presenter
    protected lateinit var email: String

    abstract fun createPresenter(sdk: UserAccountSdk): VerificationContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVerificationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra leaves email empty rather than null, so the lateinit field is set before
        // the presenter and the views read it.
        email = intent.getStringExtra("email_address").orEmpty()
        // The presenter is built before initViews and before subscribe, both of which need it. The
        // SDK instance is obtained over a private preferences file.
        presenter = createPresenter(UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)))
        initViews()
        presenter.subscribe(this)
    }

    override fun onResume() {
        super.onResume()
        // onPause unsubscribes, so each resume must subscribe again. On the first start, this call
        // follows the subscribe in onCreate.
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initViews() {
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_verification)
        binding.textViewVerificationMessage.text = getString(R.string.verification_message, email)

        binding.buttonVerify.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_verify_code_button"
            )
            hideKeyboard()
            launch {
                // The typed code is trimmed, so " 123456 " is sent as "123456". The address comes
                // from the launching intent, not from user input.
                presenter.sendVerifyCode(binding.editTextVerificationCode.text.toString().trim(), email)
            }
        }
        binding.buttonResendCode.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_resend_code_button"
            )
            // Resend needs only the address, and unlike verify it leaves the keyboard as it is.
            launch {
                presenter.resendVerificationCode(email)
            }
        }
    }

    override fun onVerifyFail(code: String?, message: String?) {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "verify_code_fail",
            errorCode = code,
            errorMessage = message
        )
        // Only the server's message text is shown to the user; the error code goes to analytics
        // alone. A failed resend shows the same dialog without logging.
        showErrorDialog(message, null, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    override fun onResendSuccess() {
        // Emptying the field means the next verify sends only a newly typed code.
        binding.editTextVerificationCode.text = null
        showErrorMessage(R.string.verification_code_resent)
    }

    override fun onResendFail(code: String?, message: String?) {
        showErrorDialog(message, null, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }
}
