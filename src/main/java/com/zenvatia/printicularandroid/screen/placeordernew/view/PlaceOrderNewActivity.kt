/*
 * Builds the screen's sections as fragments, links each section's change listener to a fresh dry
 * run, and leaves all server work to PlaceOrderPresenter. Placing an order runs through the click,
 * the section checks, isOrderDetailsValid, saving the contact details, pay(), the upload screen,
 * and finally postOrder() from the upload result. The order and the SDK come from the base
 * activity's sPrinticularOrder and getSdk(). When the app is not ready, onCreate stops early and
 * nothing is built.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ActivityPlaceOrderNewBinding
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.confirmation.ConfirmationActivity
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.UpsellRepository
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.PlaceOrderPresenter
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.UpsellPresenter
import com.zenvatia.printicularandroid.screen.upload.UploadActivity
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import kotlinx.coroutines.launch

/**
 * The place-order screen (contact details, store, payment, upsell and the order's price). "Place
 * order" checks the details, takes the card payment, has the photos rendered and uploaded (upload
 * screen) and then posts the order and opens the confirmation.
 */
class PlaceOrderNewActivity : BaseActivityKotlin(), PlaceOrderNewContract.View {

    private lateinit var binding: ActivityPlaceOrderNewBinding
    /**
     * Left uninitialized when onCreate returns early, hence the isInitialized checks in onResume
     * and onPause.
     */
    private lateinit var presenter: PlaceOrderNewContract.Presenter

    /**
     * The upload screen finishes with RESULT_OK once every photo is uploaded; the order is posted
     * then. After a failed upload the user can place the order again.
     */
    private val uploadRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Any other result posts nothing.
                launch { presenter.postOrder() }
            }
        }

    override fun getAnalyticsName(): String = "PlaceOrder"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stopping here leaves binding and presenter uninitialized, so the lifecycle methods below
        // must tolerate that.
        if (!isAppReady) {
            return
        }
        binding = ActivityPlaceOrderNewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The same setting BasicInfoFragment reads for its last-name field, so the presenter
        // requires a surname exactly when that field is shown.
        val useLastName = sPrinticularOrder.printServiceSettings?.isLastNameRequired ?: false
        presenter = PlaceOrderPresenter(applicationContext, getSdk(), sPrinticularOrder, tracker, useLastName)
        presenter.subscribe(this)

        // Sections are added only on first creation; after a recreation the fragment manager
        // restores them itself.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container_basic_info, BasicInfoFragment())
            // The store section exists only for pickup orders, and the payment section only for a
            // StripeConfig.
            if (sPrinticularOrder.printService?.fulfillmentType == FulfillmentType.PICKUP) {
                transaction.add(R.id.fragment_container_store_info, StoreInfoFragment())
            }
            if (sPrinticularOrder.paymentConfig is StripeConfig) {
                transaction.add(R.id.fragment_container_payment_info, PaymentInfoFragment())
            }
            // The upsell section needs both the remote switch and an upsell that applies right
            // now.
            if (FirebaseSettings.enableUpsellFragment(this) && isUpsellOffered()) {
                transaction.add(R.id.fragment_container_upsell, UpsellFragment())
            }
            // commitNow is used so that getSections below already sees the new fragments.
            transaction.commitNow()
        }
        // Any change a section reports reprices the order with a dry run. The listener's two flags
        // are not used here.
        getSections().forEach { section ->
            section.setOrderChangingEventListener { _, _ ->
                // Once taken, the upsell no longer applies to the order, and its section goes.
                if (section is UpsellFragment && !isUpsellOffered()) supportFragmentManager.beginTransaction().remove(section).commit()
                launch { presenter.dryRun() }
            }
        }

        binding.buttonPlaceOrder.setOnClickListener { onPlaceOrderClicked() }

        // Runs alongside the first dry run; a failure is only logged.
        launch { presenter.loadConfirmationContent() }
        // Without a store the order is priced once the store section has found one.
        if (sPrinticularOrder.store != null || sPrinticularOrder.printService?.fulfillmentType != FulfillmentType.PICKUP) {
            launch { presenter.dryRun() }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::presenter.isInitialized) presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        if (::presenter.isInitialized) presenter.unsubscribe()
    }

    /**
     * Whether an upsell applies to the order as it is now, built as the upsell section builds it: a product that the
     * order does not hold yet, for one that it holds, with the upsell's conditions met.
     */
    private fun isUpsellOffered(): Boolean {
        // No print service means no upsell.
        val printService = sPrinticularOrder.printService ?: return false
        // Each product is listed once, however many line items hold it.
        val products = sPrinticularOrder.allV2LineItems.mapNotNull { it.product }.distinct()
        val upsell = UpsellRepository().getUpsellData(this, sPrinticularOrder.selectedRegion, products, printService.products, printService)
        // A presenter without a view, built only for its check.
        return UpsellPresenter(sPrinticularOrder.printServiceSettings, sPrinticularOrder, upsell).isUpsellOffered()
    }

    private fun getSections(): List<PlaceOrderNewContract.OrderSectionView> =
        supportFragmentManager.fragments.filterIsInstance<PlaceOrderNewContract.OrderSectionView>()

    private fun onPlaceOrderClicked() {
        // Every section shows its errors first, so the user sees what is missing even when the
        // check below fails.
        getSections().forEach { it.updateViews(true, 0) }
        // The decision rests on the presenter's check of the stored state, not on the section
        // views.
        if (!presenter.isOrderDetailsValid()) {
            return
        }
        // Contact details are saved only for an order that passes the check.
        supportFragmentManager.fragments.filterIsInstance<BasicInfoFragment>().forEach { it.saveUserDetails() }
        logPrintButtonClicked()
        launch { presenter.pay() }
    }

    override fun showTotals(order: V2Order) {
        val currency = order.currency
        setTotal(binding.textViewSubtotal, binding.layoutSubtotal, order.subtotal, currency)
        // The discount, freight and service fee rows are hidden when zero or not a number: "0.00"
        // becomes null here, and setTotal then hides the row. Subtotal, tax and total are shown
        // even at zero.
        setTotal(binding.textViewDiscount, binding.layoutDiscount, order.discount?.takeIf { (it.toDoubleOrNull() ?: 0.0) != 0.0 }, currency)
        setTotal(binding.textViewFreight, binding.layoutFreight, order.freight?.takeIf { (it.toDoubleOrNull() ?: 0.0) != 0.0 }, currency)
        setTotal(binding.textViewTax, binding.layoutTax, order.taxTotal, currency)
        setTotal(binding.textViewServiceFee, binding.layoutServiceFee, order.serviceFee?.takeIf { (it.toDoubleOrNull() ?: 0.0) != 0.0 }, currency)
        setTotal(binding.textViewTotal, binding.layoutTotal, order.total, currency)
        binding.layoutTotals.visibility = View.VISIBLE
    }

    private fun setTotal(textView: TextView, row: View, amount: String?, currency: String?) {
        // An amount that is missing or not a number hides its row.
        val value = amount?.toDoubleOrNull()
        row.visibility = if (value == null) View.GONE else View.VISIBLE
        // Without a currency on the order, the price is formatted with the overload that takes no
        // currency.
        textView.text = if (currency != null) {
            GeneralUtils.getPriceString(this, value, currency)
        } else {
            GeneralUtils.getPriceString(this, value)
        }
    }

    override fun showPlaceOrderProgress() {
        binding.progressBarPlaceOrder.visibility = View.VISIBLE
        // Disabling the button stops a second tap from starting another payment or post while one
        // is running.
        binding.buttonPlaceOrder.isEnabled = false
    }

    override fun hidePlaceOrderProgress() {
        binding.progressBarPlaceOrder.visibility = View.GONE
        binding.buttonPlaceOrder.isEnabled = true
    }

    override fun goToUploadScreen() {
        // The result comes back to uploadRequest, which posts the order.
        uploadRequest.launch(Intent(this, UploadActivity::class.java))
    }

    override fun goToConfirmationScreen(order: V2Order) {
        val intent = Intent(this, ConfirmationActivity::class.java)
        intent.putExtra(ConfirmationActivity.KEY_ORDER, order)
        startActivity(intent)
        // Finishing removes this screen, so going back cannot lead to placing the same order
        // again.
        finish()
    }

    override fun showPaymentDeclined() {
        // Shown after pay() has caught a failure; by then the place-order button is enabled again.
        ErrorUtils.displayGeneralErrorDialog(
            this,
            message = getString(R.string.error_payment_declined),
            tracker = tracker,
            dialogType = DialogType.ERROR,
            errorMessage = null,
            httpErrorCode = null,
            autoPilotErrorCode = null
        )
    }
}
