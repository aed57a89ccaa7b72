/*
 * Screen where the user enters an email to receive a reset code. The button logs an analytics
 * event and launches the presenter's suspend call, and the presenter then calls
 * onResetPasswordSuccess or onResetPasswordFail. Success opens the verification screen with the
 * typed email, and failure shows a warning dialog. The presenter is built before subscribe in
 * onCreate, detached in onPause and reattached in onResume, so a result that lands while the
 * screen is paused reaches no view.
 */
package com.zenvatia.printicularandroid.screen.forgotpassword.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.databinding.ActivityForgotPasswordBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.forgotpassword.ForgotPasswordContract
import com.zenvatia.printicularandroid.screen.forgotpassword.presenter.ForgotPasswordPresenter
import com.zenvatia.printicularandroid.screen.verification.view.ForgotPasswordVerificationActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgotPasswordActivity : DynamicLinkActivityKotlin(), ForgotPasswordContract.View, BaseCoroutine, AlwaysReadyActivity {

    private lateinit var binding: ActivityForgotPasswordBinding
    private lateinit var buttonResetPassword: Button
    private lateinit var toolbar: Toolbar
    lateinit var editTextEmail: TextInputEditText
    lateinit var presenter: ForgotPasswordContract.Presenter
    private lateinit var layoutEmail: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated before setContentView uses binding.root.
        bindViews()
        setContentView(binding.root)
        initViews()
        initPresenter()
        presenter.subscribe(this)
    }

    private fun bindViews() {
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        editTextEmail = binding.editTextRegisterEmail
        layoutEmail = binding.layoutResetEmail
        buttonResetPassword = binding.buttonResetPassword
        toolbar = binding.layoutToolbar.toolbar
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the view after onPause; on first start this repeats the subscribe from
        // onCreate, which only reassigns the same view.
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initViews() {
        // Set toolbar.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        buttonResetPassword.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
                action = "tap_send_verification_code_button"
            )
            // Runs the suspending reset request in this activity's coroutine scope, reading the
            // email text at the moment of the tap.
            launch {
                presenter.resetPassword(editTextEmail.text.toString())
            }
        }
        // Any editor action, such as the keyboard's done key, follows the same path as a button
        // tap; returning callOnClick's result marks the action as handled when a click listener
        // ran.
        editTextEmail.setOnEditorActionListener { _, _, _ ->
            buttonResetPassword.callOnClick()
        }
    }

    private fun initPresenter() {
        // UserAccountSdk is obtained from the private preferences file with this name.
        val sharedPreferences = getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        val sdk = UserAccountSdk.getInstance(sharedPreferences)
        presenter = ForgotPasswordPresenter(sdk)
    }

    override fun onResetPasswordSuccess() {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "send_verification_code_succeed"
        )
        launch(Dispatchers.Main) {
            // orEmpty turns a null editable into an empty string, so the email extra is never
            // null.
            val email = editTextEmail.editableText?.toString().orEmpty()
            val intent = Intent(this@ForgotPasswordActivity, ForgotPasswordVerificationActivity::class.java).apply {
                putExtra("email_address", email)
            }
            // finish takes this screen off the back stack, so pressing back on the verification
            // screen does not return here.
            finish()
            startActivity(intent)
        }
    }

    override fun onResetPasswordFail(code: String?, message: String?, title: String?) {
        tracker.logEvent(
            category = AnalyticsInterface.Category.USER_INTERACTION,
            subCategory = AnalyticsInterface.SubCategory.ACCOUNT,
            action = "send_verification_code_fail",
            errorCode = code,
            errorMessage = message
        )
        // The message and title come straight from the SDK error and may be null; the three
        // trailing nulls are passed as they are.
        showErrorDialog(message, title, DialogType.WARNING, getAnalyticsName(), null, null, null)
    }

    /**
     * Analytics and the error dialog receive this name, not the class name.
     */
    override fun getAnalyticsName() = "ResetPasswordActivity"
}
