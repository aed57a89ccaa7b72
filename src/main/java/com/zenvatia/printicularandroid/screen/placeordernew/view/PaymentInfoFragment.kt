/*
 * Runs the payment section of the order screen: the user picks credit card or Google Pay, enters
 * or scans a card, and can remember or remove a saved card. onCreateView binds the views and
 * creates the presenter. The presenter is subscribed in onResume and unsubscribed in onPause, and
 * it calls back through the view methods such as setCardNumber or showPreFilledCreditCardForm.
 * Each choice and each valid card is written to the shared PaymentInfoState, whose useSimplyBlu
 * flag hides Google Pay and the remember-card controls. Saved-card details are read and written
 * through the presenter in a private SharedPreferences file, and a change of payment option is
 * reported through orderChangingEventOccurredListener.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import cards.pay.paycardsrecognizer.sdk.Card
import cards.pay.paycardsrecognizer.sdk.ScanCardIntent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.stripe.android.view.CardInputListener
import com.stripe.android.view.CardInputWidget
import com.stripe.android.view.CardValidCallback
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.FragmentCreditCardInfoBinding
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.PaymentInfoPresenter

class PaymentInfoFragment : BaseFragment(), PlaceOrderNewContract.PaymentInfoView {
    /**
     * Created in initPresenter during onCreateView, so every view method that uses it needs
     * onCreateView to have run first.
     */
    private lateinit var presenter: PlaceOrderNewContract.PaymentInfoPresenter

    /**
     * Assigned by setOrderChangingEventListener. The payment menu invokes it with noRefresh =
     * false and forceRefresh = true after every item click, even when the same option is picked
     * again.
     */
    override var orderChangingEventOccurredListener: ((noRefresh: Boolean, forceRefresh: Boolean) -> Unit)? = null

    private lateinit var paymentOptionHeaderTextView: TextView
    private lateinit var paymentOptionButton: Button
    /**
     * Loaded in initView before either select method runs, because both use it as the end drawable
     * of the option button. If it is null, the button shows no arrow.
     */
    private var dropDownMenuIcon: Drawable? = null

    private lateinit var scanCardButton: TextView
    private lateinit var rememberCardTextView: TextView
    private lateinit var rememberCardSwitch: SwitchCompat
    private lateinit var cardIconImageView: ImageView
    private lateinit var savedCardTextView: TextView
    private lateinit var removeCardButton: ImageView

    private lateinit var cardInputWidget: CardInputWidget

    private lateinit var binding: FragmentCreditCardInfoBinding

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment reaches CREATED. Registering later, for example in a click handler,
     * throws.
     */
    private val scanCardRequest: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            presenter.subscribe(this)
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val card =
                    data?.getParcelableExtra<Card?>("RESULT_PAYCARDS_CARD")
                presenter.onCardScanned(card)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding must exist before initView, which reads every view from it.
        binding = FragmentCreditCardInfoBinding.inflate(inflater, container, false)

        initPresenter()
        initView()

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initView() {
        if (!isAdded) {
            return
        }

        paymentOptionHeaderTextView = binding.tvPaymentOptionHeader
        paymentOptionButton = binding.btnPaymentOptionContent

        cardInputWidget = binding.cardInputWidget

        scanCardButton = binding.btnScanCard
        // Only reports the tap. The presenter decides whether to call goToCardScanner.
        scanCardButton.setOnClickListener { v: View? -> presenter.onScanCard() }

        rememberCardTextView = binding.tvRememberCard
        rememberCardSwitch = binding.switchRememberCard
        rememberCardSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            this.toggleRememberCard()
        }


        cardIconImageView = binding.ivSavedCardIcon
        savedCardTextView = binding.tvMaskedCardNumber
        removeCardButton = binding.ivRemoveCard
        // The order matters. The saved card is deleted first, then Google Pay availability is
        // rechecked, and then showCardFormAndRestoreSavedDetails re-reads the preferences so it
        // reflects the deletion.
        removeCardButton.setOnClickListener { v: View? ->
            this.onDeleteSavedCard()
            this.resolveShowHidePayWithGoogle()
            this.showCardFormAndRestoreSavedDetails()
        }

        // Starts the asynchronous Google Pay readiness check before the payment type is restored.
        // Its result later shows or hides the option button on its own.
        this.resolveShowHidePayWithGoogle()

        this.setCardInputListeners()

        dropDownMenuIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_menu_down)

        // Default to CreditCard Payment
        if (PaymentInfoState.paymentType == PaymentInfoState.PaymentType.GOOGLE_PAY) {
            selectPaymentGooglePay()
        } else {
            selectPaymentCreditCard()
        }

        paymentOptionButton.setOnClickListener { view: View? ->
            val menu = PopupMenu(context, paymentOptionButton, Gravity.END)
            menu.menuInflater.inflate(R.menu.payment_menu, menu.menu)
            menu.show()

            menu.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.menu_item_credit_card -> this.selectPaymentCreditCard()
                    R.id.menu_item_pay_with_google -> this.selectPaymentGooglePay()
                }

                orderChangingEventOccurredListener?.invoke(false, true)

                // Returning false reports the click as not consumed. The listener has already run
                // for either item by this point.
                false
            }
        }
    }

    private fun selectPaymentGooglePay() {
        if (!isAdded) {
            return
        }

        this.hideCardScanner()
        // Clearing the text leaves only the Google Pay mark on the left and the dropdown arrow on
        // the right.
        paymentOptionButton.text = null

        val googlePayMark = ContextCompat.getDrawable(requireContext(), R.drawable.ic_googlepay_acceptancemark)
        paymentOptionButton.setCompoundDrawablesWithIntrinsicBounds(googlePayMark, null, dropDownMenuIcon, null)

        PaymentInfoState.paymentType = PaymentInfoState.PaymentType.GOOGLE_PAY
        this.hideCardForm()
    }

    private fun selectPaymentCreditCard() {
        this.showCardScanner()
        paymentOptionButton.setText(R.string.payment_option_credit_card)
        paymentOptionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownMenuIcon, null)

        // The card processor comes from the useSimplyBlu flag. When it is true the type is
        // SIMPLY_BLU, otherwise STRIPE.
        PaymentInfoState.paymentType = if (PaymentInfoState.useSimplyBlu)
            PaymentInfoState.PaymentType.SIMPLY_BLU
        else
            PaymentInfoState.PaymentType.STRIPE
        this.showCardFormAndRestoreSavedDetails()
    }


    private fun initPresenter() {
        presenter = PaymentInfoPresenter()
    }

    override fun toggleRememberCard() {
        if (!isAdded) {
            return
        }

        // Records the switch state in shared state before acting on it, so unchecking it both
        // clears the flag and deletes the saved card.
        PaymentInfoState.rememberCard = rememberCardSwitch.isChecked

        if (rememberCardSwitch.isChecked) {
            val sharedPreferences = requireContext().getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)
            // Falls back to an empty string when the widget has no card params or no last four
            // digits.
            val last4DigitsLastEntered = cardInputWidget.cardParams?.last4 ?: ""
            presenter.saveLast4Digits(sharedPreferences, last4DigitsLastEntered)
        } else {
            this.onDeleteSavedCard()
        }
    }

    override fun onDeleteSavedCard() {
        // Fetched before the guard so a missing order also stops the deletion. The saved card is
        // keyed by the print service id converted to Int.
        val order = PrinticularApplication.getPrinticularOrder()

        if (!isAdded || context == null || order == null) {
            return
        }

        val sharedPreferences = requireContext().getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)
        presenter.deleteSavedCard(sharedPreferences, order.printService.id.toInt())
    }

    override fun showCardFormAndRestoreSavedDetails() {
        if (!isAdded) {
            return
        }

        val sharedPreferences = requireContext().getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)
        val cardLast4DigitsString = presenter.getLast4Digits(sharedPreferences)

        val stripeCustomerId = presenter.getStripeCustomerId(sharedPreferences, PrinticularApplication.getPrinticularOrder().printService.id.toInt())

        // Example: last4 "4242" with a non-blank Stripe customer id, and useSimplyBlu false, shows
        // the masked saved card. If either value is blank, or SimplyBlu is in use, the empty entry
        // form is shown instead.
        if (!PaymentInfoState.useSimplyBlu && !cardLast4DigitsString.isNullOrBlank() && !stripeCustomerId.isNullOrBlank()) {
            this.showPreFilledCreditCardForm(cardLast4DigitsString)
        } else {
            this.showCreditCardEntryForm()
        }
    }

    override fun showCreditCardEntryForm() {
        cardIconImageView.visibility = View.GONE
        savedCardTextView.visibility = View.GONE
        removeCardButton.visibility = View.GONE

        scanCardButton.visibility = View.VISIBLE
        cardInputWidget.visibility = View.VISIBLE
        scanCardButton.visibility = View.VISIBLE

        // With SimplyBlu, the remember-card controls are not shown here and keep whatever
        // visibility they already had.
        if (!PaymentInfoState.useSimplyBlu) {
            rememberCardTextView.visibility = View.VISIBLE
            rememberCardSwitch.visibility = View.VISIBLE
        }
    }

    override fun showPreFilledCreditCardForm(lastFourDigits: String) {
        cardIconImageView.visibility = View.VISIBLE
        savedCardTextView.visibility = View.VISIBLE
        removeCardButton.visibility = View.VISIBLE

        // Only the last four digits are inserted into the placeholder string. The widget, the
        // remember controls and the scanner are hidden, so no new card can be typed until the
        // saved card is removed.
        savedCardTextView.text = getString(R.string.credit_card_placeholder, lastFourDigits)

        cardInputWidget.visibility = View.GONE
        rememberCardTextView.visibility = View.GONE
        rememberCardSwitch.visibility = View.GONE
        scanCardButton.visibility = View.GONE
    }

    override fun setOrderChangingEventListener(unit: (noRefresh: Boolean, forceRefresh: Boolean) -> Unit) {
        orderChangingEventOccurredListener = unit
    }

    override fun showGooglePayInformation() {
        paymentOptionButton.visibility = View.VISIBLE
    }

    override fun hideGooglePayInformation() {
        paymentOptionButton.visibility = View.GONE
    }

    /**
     * Hides every card control, both the entry widgets and the saved-card row. The Google Pay path
     * uses it so that no card UI remains visible.
     */
    override fun hideCardForm() {
        cardInputWidget.visibility = View.GONE
        rememberCardSwitch.visibility = View.GONE
        rememberCardTextView.visibility = View.GONE
        cardIconImageView.visibility = View.GONE
        savedCardTextView.visibility = View.GONE
        removeCardButton.visibility = View.GONE
        scanCardButton.visibility = View.GONE
    }

    private fun resolveShowHidePayWithGoogle() {
        // SimplyBlu and Google Pay are mutually exclusive here. The option button is hidden and
        // useGooglePay is forced to false without any readiness check.
        if (PaymentInfoState.useSimplyBlu) {
            this.hideGooglePayInformation()
            PaymentInfoState.useGooglePay = false
        } else {
            this.initPayWithGoogle()
        }
    }

    private fun setCardInputListeners() {
        cardInputWidget.setCardInputListener(object : CardInputListener {
            override fun onFocusChange(focusField: CardInputListener.FocusField) {
            }

            override fun onCardComplete() {
            }

            override fun onExpirationComplete() {
            }

            override fun onCvcComplete() {
                // Hides the keyboard once the CVC is complete, but only when the host activity is
                // a BaseActivityKotlin.
                val baseActivity = activity as? BaseActivityKotlin
                baseActivity?.hideKeyboard()
            }

            override fun onPostalCodeComplete() {
            }
        })

        // With the postal code disabled and not required, the card counts as valid on number,
        // expiry and CVC alone.
        cardInputWidget.postalCodeEnabled = false
        cardInputWidget.postalCodeRequired = false
        cardInputWidget.setCardValidCallback { isValid: Boolean, invalidFields: Set<CardValidCallback.Fields> ->
            if (isValid) {
                // Shared state is updated only on a valid card. An invalid callback leaves the
                // last stored card in place.
                PaymentInfoState.card = cardInputWidget.cardParams

                // When remember is already on, typing a new valid card also stores its last four
                // digits, not just toggling the switch.
                if (rememberCardSwitch.isChecked) {
                    val sharedPreferences = requireContext().getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)
                    val last4DigitsLastEntered = cardInputWidget.cardParams?.last4 ?: ""
                    presenter.saveLast4Digits(sharedPreferences, last4DigitsLastEntered)
                }
            }
        }

        val formatter: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        cardInputWidget.setCardNumberTextWatcher(formatter)
        cardInputWidget.setExpiryDateTextWatcher(formatter)
        cardInputWidget.setCvcNumberTextWatcher(formatter)
    }



    override fun updateViews(showErrors: Boolean, viewToRequestFocus: Int) {
    }

    // region Pay With Google
    override fun initPayWithGoogle() {
        if (!isAdded) {
            return
        }

        // The production wallet environment is used. The client is stored in PaymentInfoState so
        // other code can reach it after this fragment is gone.
        PaymentInfoState.paymentClient = Wallet.getPaymentsClient(
                requireContext(),
                Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION).build())
        this.isReadyToPay()
    }

    override fun isReadyToPay() {
        // The request asks whether the device can pay with a card, using API version 2.0, PAN_ONLY
        // authentication and the four listed networks.
        val request = IsReadyToPayRequest.fromJson("""
            {
              "apiVersion": 2,
              "apiVersionMinor": 0,
              "allowedPaymentMethods": [
                {
                  "type": "CARD",
                  "parameters": {
                    "allowedAuthMethods": ["PAN_ONLY"],
                    "allowedCardNetworks": ["AMEX", "DISCOVER", "VISA", "MASTERCARD"]
                  }
                }
              ]
            }
            """.trimIndent())
        // If paymentClient is null, no task is created and the option button keeps its current
        // visibility.
        val task = PaymentInfoState.paymentClient?.isReadyToPay(request)

        task?.addOnCompleteListener { task: Task<Boolean?> ->
            try {
                // Throws ApiException when the readiness call failed. The catch below logs the
                // status code and hides the option.
                val result = task.getResult(ApiException::class.java)
                // The result is a nullable Boolean. Both null and false hide the Google Pay
                // option.
                if (result != null && result) {
                    this.showGooglePayInformation()
                    // useGooglePay is set to true only on success. A failure here hides the
                    // option but does not reset the flag.
                    PaymentInfoState.useGooglePay = true
                } else {
                    this.hideGooglePayInformation()
                }
            } catch (exception: ApiException) {
                tracker?.logError("pay_with_google_init_error", "" + exception.statusCode)
                this.hideGooglePayInformation()
            }
        }
    }
    // endregion

    // region ScanCard
    override fun showCardScanner() {
        scanCardButton.visibility = View.VISIBLE
    }

    override fun hideCardScanner() {
        scanCardButton.visibility = View.GONE
    }

    override fun goToCardScanner() {
        // Launched through scanCardRequest, so the scanner's result comes back to the callback
        // registered on that field.
        val scanCardIntent = ScanCardIntent.Builder(requireContext()).build()
        scanCardRequest.launch(scanCardIntent)
    }

    override fun setCardNumber(cardNumber: String) {
        // Fills the Stripe widget directly. The widget's valid callback then decides whether the
        // card reaches PaymentInfoState.
        cardInputWidget.setCardNumber(cardNumber)
    }

    override fun setCardExpiry(month: Int, year: Int) {
        // Month and year are passed straight to the widget with no conversion in this method.
        cardInputWidget.setExpiryDate(month, year)
    }
    // endregion
}
