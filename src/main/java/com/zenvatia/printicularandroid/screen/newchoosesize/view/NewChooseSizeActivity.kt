/*
 * Shows the photos of the current order in a list and drives the continue button that moves the
 * order toward checkout. onCreate inflates the layout, binds the views and builds both presenters
 * from the inherited order and settings. It then wires the continue button and the list adapter,
 * and the photo list presenter fills each row through OrderItemAdapter. The main presenter reaches
 * back into this screen through the View methods, and it is attached only between onResume and
 * onPause. Dialogs and the payment sheet are shown from coroutines launched on the main
 * dispatcher.
 */
package com.zenvatia.printicularandroid.screen.newchoosesize.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.databinding.ActivityNewChooseSizeScreenBinding
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.screen.DynamicLinkActivity
import com.zenvatia.printicularandroid.screen.choosesize.FaceDetector
import com.zenvatia.printicularandroid.screen.newchoosesize.NewChooseSizeContract
import com.zenvatia.printicularandroid.screen.newchoosesize.presenter.PhotoListPresenter
import com.zenvatia.printicularandroid.screen.newchoosesize.presenter.Presenter
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.ui.ButtonInflater
import com.zenvatia.printicularandroid.ui.PromoDialogViewHolder
import com.zenvatia.printicularandroid.ui.paymentmethod.BottomSheetPaymentMethod
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.FirebaseSettings
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.VibrationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NewChooseSizeActivity: DynamicLinkActivity(), NewChooseSizeContract.View, BaseCoroutine {

    /**
     * Handles the product limit, promo and payment decisions for this screen. It is created in
     * initPresenter and must exist before onResume subscribes it.
     */
    private lateinit var presenter: NewChooseSizeContract.Presenter
    /**
     * Gives the photo list adapter its row count and fills each row.
     */
    private lateinit var photoListPresenter: NewChooseSizeContract.PhotoListPresenter
    private lateinit var binding: ActivityNewChooseSizeScreenBinding
    private lateinit var toolbar: Toolbar
    private lateinit var photoRecyclerView: RecyclerView
    private lateinit var continueButton: ConstraintLayout
    private lateinit var buttonText: TextView
    private lateinit var buttonLogo: ImageView
    private lateinit var buttonChevron: ImageView
    private lateinit var buttonStoreName: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNewChooseSizeScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The order of these calls matters. Views must be bound before initView sets listeners on
        // them, and both presenters must exist before initView hands photoListPresenter to the
        // adapter.
        bindViews()
        initPresenter()
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Paired with unsubscribe in onPause, so presenter callbacks reach this view only while
        // the screen is in the foreground.
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun bindViews() {
        toolbar = binding.layoutToolbar.toolbar
        photoRecyclerView = binding.recyclerViewPhotos
        // The continue button is a layout that holds text, logo, chevron and store-name views, and
        // ButtonInflater styles all of them later.
        continueButton = binding.rlContinueBtn.relativeLayout
        buttonText = binding.rlContinueBtn.tvPickUpText
        buttonLogo = binding.rlContinueBtn.ivPickUpLogo
        buttonChevron = binding.rlContinueBtn.ivPickUpChevron
        buttonStoreName = binding.rlContinueBtn.tvStoreNameInBtn

        // Shows the up arrow in the toolbar installed as the action bar.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initPresenter() {
        val order = sPrinticularOrder
        val country = GeneralUtils.getCurrentCountry(this).countryInfo.countryCode
        // Coupon state kept in the private "PromoCouponKey" preferences file is handed to the
        // presenter.
        val sharedPref = getSharedPreferences("PromoCouponKey", Context.MODE_PRIVATE)
        presenter = Presenter(
            order,
            country,
            sharedPref,
            mTracker,
            FirebaseSettings.enableDesignerPrintProductSetting(this)
        )
        val lineItems = sPrinticularOrder.orderItems
        val allProducts = PrintServiceUtils.getProducts(this, sPrinticularOrder)
        // The photo list works only with products that pass the main presenter's filter, so the
        // main presenter has to be built before this line runs.
        val productList = presenter.filterProducts(allProducts)
        // The low-res warning and auto-crop flags are read once here, so a change to them applies
        // only on the next onCreate.
        val isLowResWarningEnabled = FirebaseSettings.isLowResWarningEnabled(this)
        val isAutoCropEnabled = FirebaseSettings.isAutoCropEnabled(this)
        val faceDetector = FaceDetector()
        photoListPresenter =
            PhotoListPresenter(lineItems, productList, isLowResWarningEnabled, isAutoCropEnabled, faceDetector, mTracker)
    }

    fun initView() {
        // This first listener only runs the product limit check. Once setContinueButtonView runs,
        // its own listener replaces this one.
        continueButton.setOnClickListener {
            presenter.handleProductLimitCheck()
        }
        photoRecyclerView.adapter = OrderItemAdapter(photoListPresenter)
    }

    override fun setContinueButtonView() {
        // Exactly one of the two button arguments is the continue button. With fulfillment type
        // PICKUP, pickUpButton is continueButton and printButton is null, and any other type gives
        // the reverse.
        val pickup = sPrinticularOrder.printService.fulfillmentType == FulfillmentType.PICKUP
        val pickUpButton = if (pickup) continueButton else null
        val printButton = if (pickup) null else continueButton
        ButtonInflater.setOrderButtons(
            this, mTracker, sPrinticularOrder, pickUpButton, printButton, buttonText,
            buttonLogo, buttonChevron, buttonStoreName, analyticsName
        )
        continueButton.setOnClickListener {
            // The button stays disabled while the vibration, the print-click log and the promo
            // check run. It is enabled again once they return.
            it.isEnabled = false
            VibrationService.vibrateIfRequired(this, "1")
            logPrintButtonClicked()
            presenter.handlePromoWarning(sPrinticularOrder.content)
            it.isEnabled = true
        }
    }

    override fun goToPlaceOrderActivity() {
        // When the network check returns false, this logs "network_not_available" under this
        // screen's analytics name and stays on the current screen.
        if (!ErrorUtils.checkNetworkAndDisplayErrorDialogIfNeeded(this)) {
            mTracker.logError("network_not_available", analyticsName)
            return
        }
        startActivity(Intent(this, PlaceOrderNewActivity::class.java))
    }

    override fun showPromoWarning(promoProductCount: Int) {
        launch(Dispatchers.Main) {
            // The dialog is stored in the inherited dialog field. cancelable(false) stops back
            // presses and outside taps from closing it.
            dialog = MaterialDialog.Builder(this@NewChooseSizeActivity)
                .customView(PromoDialogViewHolder().getView(), false)
                .backgroundColorRes(R.color.colorTransparent)
                .cancelable(false)
                .build()
            dialog.show()
        }
    }

    override fun showPaymentMethodDialog() {
        launch(Dispatchers.Main) {
            // Declared lateinit so that the selection callback, which is built in the same
            // statement, can refer to the sheet it belongs to.
            lateinit var bottomSheetPaymentMethod: BottomSheetPaymentMethod
            bottomSheetPaymentMethod = BottomSheetPaymentMethod.newInstance(sPrinticularOrder) {
                // The sheet closes itself once a payment method has been picked
                bottomSheetPaymentMethod.dismiss()
                // Once the sheet is dismissed, the presenter receives the order along with
                // whatever paymentMethodId the order now holds.
                presenter.handleSelectPaymentMethod(sPrinticularOrder, sPrinticularOrder.paymentMethodId)
            }
            bottomSheetPaymentMethod.show(supportFragmentManager, "BottomSheetPaymentMethod")
        }
    }

    /**
     * This screen name is used in analytics logging, for example in the network error log and in
     * ButtonInflater.
     */
    override fun getAnalyticsName(): String = "NewChooseSizeActivity"

    override fun goToCropActivity(orderItem: OrderItem, lineItemPosition: Int) {
    }

    override fun goToFrameCropActivity(orderItem: OrderItem, lineItemPosition: Int) {
    }

    override fun goToZoomedCartActivity(orderItem: OrderItem) {
    }
}
