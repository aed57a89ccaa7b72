/*
 * Shows one past order as the view of an OrderDetailContract presenter. onCreate reads the order
 * id and asks the presenter for the order's details with the current region's print services, then
 * asks in a coroutine for its line items and images; the presenter calls back the display, status
 * and show/hide methods below. displayOrderInfo sets currencySymbol and displayOrderImages hands
 * it to the price list, so prices carry the symbol only if the order info came first. Reorder goes
 * through the presenter with the shared order, and its answers lead to a warning sheet, the
 * payment check or the place-order screen.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.jsonapi.V2Address
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.databinding.ActivityOrderDetailsBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.login.view.LoginActivity
import com.zenvatia.printicularandroid.screen.orderdetails.OrderDetailContract
import com.zenvatia.printicularandroid.screen.orderdetails.presenter.OrderDetailPresenter
import com.zenvatia.printicularandroid.screen.orderlist.view.OrderListViewHolder
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One order of the user's history (extra "order_id"): status, items with their photos and prices,
 * the pickup store on a map or the delivery address, fees, support, and reordering the items into
 * a new cart.
 */
class OrderDetailsActivity : DynamicLinkActivityKotlin(), OrderDetailContract.View {

    private lateinit var binding: ActivityOrderDetailsBinding
    lateinit var presenter: OrderDetailContract.Presenter
    private lateinit var orderId: String
    /**
     * Empty until displayOrderInfo runs; the price list gets whatever value this has when
     * displayOrderImages runs.
     */
    private var currencySymbol = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen the app restarts from has no order to show.
        if (!isAppReady) return
        binding = ActivityOrderDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing "order_id" extra becomes an empty id, which is still sent to the presenter.
        orderId = intent.getStringExtra("order_id").orEmpty()
        presenter = OrderDetailPresenter(
            UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)),
            getSdk(),
            tracker
        )
        initViews()
        // Subscribed before either request below is made, so the presenter already has the view
        // when they start.
        presenter.subscribe(this)
        // The print services of the current region know the products that can be reordered.
        val printServices = sPrinticularOrder.selectedRegion?.clientRegionPrintServices
            ?.mapNotNull { it.printService }.orEmpty()
        // With no selected region, the print service list is empty.
        presenter.getOrderDetails(orderId, printServices)
        launch {
            // Images are requested with the device's current country code.
            presenter.getOrderImages(orderId, getCurrentCountry().countryInfo.countryCode)
        }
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
        supportActionBar?.setTitle(R.string.title_order_details)
        binding.recyclerViewProductGroups.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewLineItems.layoutManager = LinearLayoutManager(this)
        binding.buttonReorder.setOnClickListener {
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ORDER,
                action = "tap_reorder_button"
            )
            reorder()
        }
    }

    //region OrderDetailContract.View
    override fun displayOrderInfo(singleOrder: V2Order) {
        // Only the first display id is checked. If it is missing or blank, the raw order id is
        // shown, so ids ["", "A1"] still show the order id.
        val number = singleOrder.displayOrderIds?.firstOrNull()?.takeIf { it.isNotBlank() } ?: singleOrder.id
        binding.textViewOrderNumber.text = getString(R.string.order_list_number, number)
        binding.textViewOrderDate.text = formatDate(singleOrder.createdAt)
        // A null currency falls back to USD. The symbol comes from the default locale, so the same
        // code may print differently on different devices.
        currencySymbol = Currency.getInstance(singleOrder.currency ?: "USD").symbol
        // A total that isn't a number leaves the text as it was; "12.5" shows as the symbol
        // followed by 12.50, using the default locale's decimal mark.
        singleOrder.total?.toDoubleOrNull()?.let {
            binding.textViewOrderTotal.text = getString(R.string.order_total, String.format("%s%.2f", currencySymbol, it))
        }
    }

    /**
     * Same reading of the server's date as the order list.
     */
    private fun formatDate(dateString: String?): String {
        // Null or blank dates give an empty string, and so do dates that fail to parse.
        if (dateString.isNullOrBlank()) return ""
        return try {
            // Every letter Z in the string is replaced by a zero offset before it is parsed with
            // the Z pattern letter.
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(dateString.replace("Z", "+00:00"))
            // Output uses the order list's format in the device locale, so both screens print
            // dates the same way.
            date?.let { SimpleDateFormat(OrderListViewHolder.DEFAULT_DATE_FORMAT, Locale.getDefault()).format(it) }.orEmpty()
        } catch (e: ParseException) {
            ""
        }
    }

    override fun displayOrderImages(lineItems: List<V2LineItem>) {
        // Groups get an empty click action, so tapping one does nothing here.
        binding.recyclerViewProductGroups.adapter = OrderDetailsProductGroupAdapter(lineItems, true) {}
        // Receives currencySymbol as it is now; a later displayOrderInfo doesn't change what this
        // adapter holds.
        binding.recyclerViewLineItems.adapter = OrderDetailsLineItemAdapter(lineItems, currencySymbol)
        showOrderData()
    }

    override fun showOrderData() {
        binding.recyclerViewProductGroups.visibility = View.VISIBLE
        binding.recyclerViewLineItems.visibility = View.VISIBLE
    }

    override fun displayPickupInformation(address: V2Address, store: V2Store) {
        binding.textViewStoreName.text = store.name
        // Null and blank parts are dropped before joining: line1 "1 High St", a blank line2 and
        // city "Town" give "1 High St, Town".
        binding.textViewStoreAddress.text = listOfNotNull(store.line1, store.line2, store.city, store.postalCode)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        // address is passed along, but the map uses only the store's coordinates.
        displayMapLocation(store, address)
    }

    override fun displayMapLocation(store: V2Store, address: V2Address) {
        // A store missing either coordinate gets no map fragment at all.
        val latitude = store.latitude ?: return
        val longitude = store.longitude ?: return
        val mapFragment = SupportMapFragment.newInstance()
        // replace leaves a single map in the container even if this runs again, and commitNow
        // attaches it synchronously before the map is requested.
        supportFragmentManager.beginTransaction()
            .replace(R.id.map_container, mapFragment)
            .commitNow()
        mapFragment.getMapAsync { map ->
            val position = LatLng(latitude, longitude)
            // With scrolling off, the map can't be panned away from the store's marker.
            map.uiSettings.isScrollGesturesEnabled = false
            map.addMarker(MarkerOptions().position(position).title(store.name))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
        }
    }

    override fun displayDeliveryInformation(address: V2Address, order: V2Order) {
        // The name is first and last joined with a space. When both are null the name is empty and
        // the blank filter drops it, so the address starts at line one.
        binding.textViewDeliveryAddress.text = listOfNotNull(
            listOfNotNull(order.firstName, order.lastName).joinToString(" "),
            address.lineOne,
            address.lineTwo,
            address.city,
            address.country
        ).filter { it.isNotBlank() }.joinToString("\n")
    }

    override fun displayFaqLinkAndSupportEmail(printServiceId: String, orderId: String, orderSucceeded: Boolean) {
        // Prefers the support e-mail of the region's print service whose id matches, then the
        // client's; with neither, the text gets an empty address.
        val supportEmail = sPrinticularOrder.selectedRegion?.clientRegionPrintServices
            ?.firstOrNull { it.printService?.id == printServiceId }
            ?.clientPrintService?.supportEmail
            ?: sPrinticularOrder.client?.supportEmail
        binding.textViewContactSupport.text = getString(R.string.contact_support, orderId, supportEmail.orEmpty())
    }

    override fun goToPlaceOrderScreen() {
        startActivity(Intent(this, PlaceOrderNewActivity::class.java))
    }

    override fun revertToLoginScreen(errorMessage: String) {
        // finish closes this screen, so back from login doesn't return to the order.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun reorder() {
        // Works on the shared sPrinticularOrder, the same object the region and support lookups
        // read.
        presenter.reorder(orderId, sPrinticularOrder)
    }

    /**
     * The icon tint and the text color share one color resource, so each status appears in a
     * single color.
     */
    private fun showStatus(@DrawableRes icon: Int, color: Int) {
        binding.imageViewOrderStatus.setImageResource(icon)
        binding.imageViewOrderStatus.setColorFilter(ContextCompat.getColor(this, color))
        binding.textViewOrderStatus.setTextColor(ContextCompat.getColor(this, color))
    }

    /**
     * Failed is the only red status; the other three use the accent color.
     */
    override fun showFailedStatus() = showStatus(R.drawable.ic_failed, R.color.material_red_900)

    override fun showPickUpStatus() = showStatus(R.drawable.ic_pin, R.color.colorAccent)

    override fun showDeliveryStatus() = showStatus(R.drawable.ic_delivery, R.color.colorAccent)

    override fun showOrderInProgressStatus() = showStatus(R.drawable.ic_inprogress, R.color.colorAccent)

    override fun setOrderStatusText(stringRes: Int) {
        binding.textViewOrderStatus.setText(stringRes)
    }

    override fun showReOrderButton() {
        binding.buttonReorder.visibility = View.VISIBLE
    }

    override fun hideReOrderButton() {
        binding.buttonReorder.visibility = View.GONE
    }

    override fun showPickUpAddress() {
        binding.layoutPickupAddress.visibility = View.VISIBLE
    }

    override fun hidePickUpAddress() {
        binding.layoutPickupAddress.visibility = View.GONE
    }

    override fun showDeliveryAddress() {
        binding.layoutDeliveryAddress.visibility = View.VISIBLE
    }

    override fun hideDeliveryAddress() {
        binding.layoutDeliveryAddress.visibility = View.GONE
    }

    override fun showContactSupport() {
        binding.textViewContactSupport.visibility = View.VISIBLE
    }

    override fun hideContactSupport() {
        binding.textViewContactSupport.visibility = View.GONE
    }

    override fun showNoItemsReorderableWarning() {
        showErrorMessage(R.string.no_items_reorderable)
    }

    override fun showRemovedLineItemsWarning(showPaymentConfigDialogOnConfirm: Boolean, lineItems: List<V2LineItem>) {
        // Declared before assignment so both lambdas can refer to it; they run only after show, by
        // which time it is set.
        var sheet: BottomSheetUnavailableLineItems? = null
        sheet = BottomSheetUnavailableLineItems.newInstance(
            lineItems,
            @JvmSerializableLambda {
                sheet?.dismiss()
                // Confirm dismisses the sheet and continues, to the payment check when asked and
                // otherwise straight to placing the order.
                if (showPaymentConfigDialogOnConfirm) showPaymentConfigBottomSheet() else goToPlaceOrderScreen()
            },
            @JvmSerializableLambda {
                sheet?.dismiss()
                // Cancel dismisses the sheet and has the presenter take the reorder details out of
                // the shared order.
                presenter.removeReOrderDetailsFromPrinticularOrder(sPrinticularOrder)
            }
        )
        sheet.show(supportFragmentManager, BottomSheetUnavailableLineItems.TAG)
    }

    override fun showPaymentConfigBottomSheet() {
        // Goes to the inherited payment method check rather than opening a sheet here.
        checkPaymentMethodAvailability()
    }

    override fun showServiceFeeInformation() {
        binding.textViewServiceFee.visibility = View.VISIBLE
    }

    override fun hideServiceFeeInformation() {
        binding.textViewServiceFee.visibility = View.GONE
    }

    override fun setServiceFeeInformation(serviceFee: Double, inStorePayment: Double, currency: String) {
        // An unknown code falls back to the code itself, so "XYZ" with a fee of 2.5 gives
        // "XYZ2.50".
        val symbol = runCatching { Currency.getInstance(currency).symbol }.getOrDefault(currency)
        binding.textViewServiceFee.text = getString(
            R.string.service_fee_information,
            String.format("%s%.2f", symbol, serviceFee),
            String.format("%s%.2f", symbol, inStorePayment)
        )
    }
    //endregion

    override fun getAnalyticsName() = "OrderDetailsActivity"
}
