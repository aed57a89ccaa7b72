/*
 * Presents the details of one past order and builds a reorder from it. getOrderDetails must run
 * first: it sets currentOrder and printService, which reorder, showHideReOrderButton and item
 * building read. getOrderImages refreshes currentOrder from the server, and validateStore fills
 * store, which setUpPrinticularOrder uses for pickup reorders. A reorder copies the reorderable,
 * priced line items into the shared PrinticularOrder. It then shows a warning, opens a payment
 * picker, or goes straight to placing the order. Every view call goes through a nullable
 * reference, so work that ends after unsubscribe updates no UI.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.presenter

import android.location.Address
import android.location.Geocoder
import android.net.Uri

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.V2Address
import com.galvaren.printicularsdk.model.jsonapi.V2Image
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.extensions.isValidEmailAddress
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstLineItem
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.screen.orderdetails.OrderDetailContract
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderDetailPresenter(
    private val userSdk: UserAccountSdk,
    private val printicularSdk: PrinticularSDK,
    private val tracker: AnalyticsInterface
) : OrderDetailContract.Presenter, BaseCoroutine {
    /**
     * Set by subscribe and cleared by unsubscribe; while null, every UI call is silently skipped.
     */
    private var view: OrderDetailContract.View? = null
    /**
     * Resolved by id from the list passed to getOrderDetails; null when the order's print service
     * is not in that list, which hides the reorder button and stops items from being added.
     */
    private var printService: IPrintService? = null
    /**
     * Written only by validateStore: the matching store from a fresh lookup, or null when it is
     * not found or the lookup fails.
     */
    private var store: IStore? = null
    private var currentOrder: V2Order? = null

    override fun subscribe(view: OrderDetailContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun getOrderDetails(id: String, printServices: List<IPrintService>) {
        // Looked up in the orders already cached on userSdk; with no match, the error is logged
        // and the method returns before any view update.
        currentOrder = userSdk.orders?.firstOrNull { it.id == id }
        val order = currentOrder ?: run{
            tracker.logError("order_is_null", "id is not assigned to client user", null, null, null)
            return
        }
        //Print service
        printService = findPrintService(order.printService?.id ?: "",printServices)

        //Order details
        view?.displayOrderInfo(order)

        // Becomes false only for abandoned, cancelled and failed orders; completed and unknown
        // statuses leave it true for the FAQ and support-email setup.
        var isInProgress = true
        // Lowercased first, so "PickUp" and "PICKUP" also count as pickup.
        val isPickUp = order.fulfillmentType?.lowercase() == "pickup"
        // A null status falls into the else branch and is shown as in progress.
        when (order.status?.lowercase()){
            "abandoned", "cancelled" -> {
                isInProgress = false
                view?.setOrderStatusText(R.string.cancelled)
                view?.showFailedStatus()
                view?.showContactSupport()
            }
            "completed" -> {
                view?.setOrderStatusText(R.string.complete)
                view?.hideContactSupport()
                if(isPickUp){
                    view?.showPickUpStatus()
                }else{
                    view?.showDeliveryStatus()
                }
            }
            "failed" -> {
                isInProgress = false
                view?.setOrderStatusText(R.string.failed)
                view?.showFailedStatus()
                view?.showContactSupport()
            }
            else -> {
                view?.setOrderStatusText(R.string.in_progress)
                view?.showOrderInProgressStatus()
                view?.hideContactSupport()
            }
        }

        //Configure the links and customer support email showing
        view?.displayFaqLinkAndSupportEmail(order.printService?.id ?: "",id, isInProgress)

        if (isPickUp) {
            view?.showPickUpAddress()
            view?.hideDeliveryAddress()
            // Pickup details need both store and address, but store validation needs only the
            // store.
            order.store?.let { store ->
                order.address?.let { address ->
                    view?.displayPickupInformation(address, store)
                }
                // Runs as a coroutine, so reorder reads whatever store holds at that moment, which
                // may be null until this lookup completes.
                launch {
                    validateStore(order, store)
                }
            }
        } else {
            view?.showDeliveryAddress()
            view?.hidePickUpAddress()
            order.address?.let {
                view?.displayDeliveryInformation(it, order)
            }
        }
        // The fee block appears only when serviceFee is non-null; a missing subtotal is passed as
        // 0.0, so fee 1.5 with null subtotal gives (1.5, 0.0, currency).
        order.serviceFee?.let {
            view?.setServiceFeeInformation(order.serviceFee?.toDouble() ?: 0.0, order.subtotal?.toDouble() ?: 0.0, order.currency ?: "")
            view?.showServiceFeeInformation()
        } ?: view?.hideServiceFeeInformation()
    }

    override suspend fun getOrderImages(id: String, countryCode: String) {
        try {
            // Replaces currentOrder with the server copy; if the call throws, the previous value
            // stays.
            currentOrder = userSdk.getV2Order(id)
            currentOrder?.let { order ->
                withContext(Dispatchers.Main){
                    //Set the images
                    order.singleLineItems?.let {lineItems ->
                        val i = userSdk.orders?.indexOf(order)
                        if (i != null && i >= 0) {
                            userSdk.setOrder(i, order)
                        }
                        view?.displayOrderImages(lineItems)
                        // The reorder button is re-evaluated only when the fetched order has line
                        // items.
                        showHideReOrderButton(order, countryCode)
                    }
                }
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main){
                e.printStackTrace()
                // Maintenance mode takes precedence; any other error moves the user only if they
                // are no longer logged in, and is otherwise just printed.
                if (e.isInMaintenanceMode()) {
                    view?.goToMaintenanceScreen(e.errorTitle ?: "",e.msg ?: "")
                } else if (!userSdk.isLoggedIn) {
                    view?.revertToLoginScreen(e.message ?: "")
                }
            }
        }
    }

    override fun reorder(id: String, printicularOrder: PrinticularOrder) {
        val order = currentOrder ?: run{
            tracker.logError("order_is_null", "id is not assigned to client user", null, null, null)
            return
        }
        // Cleared so repeated reorders do not pile up items from earlier attempts.
        printicularOrder.v2OrderItems.clear()
        val hasValidItems = addOrderItemsToPrinticularOrder(order, printicularOrder)
        // Continues only if the selected region has a client print service for the same print
        // service id; otherwise nothing happens and the view gets no feedback.
        printicularOrder.selectedRegion.clientRegionPrintServices?.firstOrNull { it.printService?.id == printService?.id }?.clientPrintService?.let { clientPrintService ->
            val paymentConfigs = ClientPrintServiceUtils.getPaymentConfigs(
                clientPrintService
            )
            // Delivery reorders carry the old address and its country; other types take the
            // country from the store and pass no address.
            val address = if (printService?.fulfillmentType == FulfillmentType.DELIVERY) {
                printicularOrder.reOrderCountry = order.address?.country
                order.address
            } else {
                printicularOrder.reOrderCountry = order.store?.country
                null
            }

            // Example: 3 old line items, 2 added and one payment config leads to the removed-items
            // warning with that config preset. 3 of 3 added with two configs opens the payment
            // sheet with no config set.
            if (!hasValidItems) {
                //If the order doesn't have at least 1 valid item it can't be ordered
                view?.showNoItemsReorderableWarning()
            } else if(paymentConfigs.isEmpty()){
                //if there are no payment methods enabled it can't be ordered
                view?.showErrorMessage(R.string.error_no_payment_method_enabled)
            } else if (printicularOrder.v2OrderItems.size < (order.singleLineItems?.size ?: 0)) {
                //Some of the products from the previous order are no longer available and can't be ordered
                setUpPrinticularOrder(printicularOrder,if(paymentConfigs.size == 1)paymentConfigs[0]else null,address)
                order.singleLineItems?.let {
                    view?.showRemovedLineItemsWarning(paymentConfigs.size > 1,
                        it
                    )
                }
            } else if(hasValidItems && paymentConfigs.size > 1){
                // The order is reorderable and there are multiple payment methods enabled
                setUpPrinticularOrder(printicularOrder,null,address)
                view?.showPaymentConfigBottomSheet()
            }else{
                //Navigate the user to the Place Order screen
                setUpPrinticularOrder(printicularOrder,paymentConfigs[0],address)
                view?.goToPlaceOrderScreen()
            }
        }
    }

    override fun showHideReOrderButton(order: V2Order, currentCountryCode: String){
        // All five conditions must hold; the country check is exact, so an order without an
        // address always hides the button.
        if(
            order.singleLineItems?.any { it.isReOrderable == true } == true &&
            currentCountryCode == order.address?.country &&
            printService != null &&
            order.emailAddress != null &&
            order.emailAddress!!.isValidEmailAddress()
        ){
            view?.showReOrderButton()
        }else{
            view?.hideReOrderButton()
        }
    }

    override suspend fun getLocationsFromAddress(
        geocoder: Geocoder,
        address: V2Address
    ): Address? {
        var resultAddress: Address? = null
        try {
            // The address parts are joined with spaces and only the first geocoder result is kept.
            geocoder.getFromLocationName(address.lineOne + " "+ address.lineTwo + " "+ address.city + " "+ address.country, 1)?.let {
                it.firstOrNull()?.let { addressResult ->
                    resultAddress = addressResult
                }
            }
        } catch (e: IOException) {
            // A geocoding I/O failure is only printed, and the method returns null.
            e.printStackTrace()
        }
        return resultAddress
    }

    override suspend fun validateStore(v2Order: V2Order, v2Store: V2Store) {
        // Distinct non-null product codes, so the store search returns only stores that can make
        // every product in the order.
        val productCodes = v2Order.singleLineItems?.mapNotNull { it.product?.productCode }?.distinct()
        try {
            // Searches around the old store's coordinates, with 0.0 when they are missing, then
            // keeps only the entry with the same id.
            val response = printicularSdk.getV2Stores(
                v2Store.latitude ?: 0.0,
                v2Store.longitude ?: 0.0,
                v2Order.printService,
                v2Store.retailerId,
                productCodes
            )
            store = response.firstOrNull { it.id == v2Store.id }
        } catch (e: PrinticularSdkError) {
            e.printStackTrace()
            if (!userSdk.isLoggedIn) {
                view?.revertToLoginScreen(e.message ?: "")
            }
            // Any SDK error clears store, so a pickup reorder then gets no store set.
            store = null
        }
    }

    /**
     * Undoes only the payment config, print service and reorder flag; items, address and store
     * stay on the order.
     */
    override fun removeReOrderDetailsFromPrinticularOrder(printicularOrder: PrinticularOrder) {
        printicularOrder.paymentConfig = null
        printicularOrder.printService = null
        printicularOrder.reOrder = false
    }

    private fun setUpPrinticularOrder(printicularOrder: PrinticularOrder, paymentConfig: PaymentConfiguration?, address: V2Address?){
        // A null config leaves whatever payment config the order already has.
        paymentConfig?.let {
            printicularOrder.paymentConfig = it
        }
        printicularOrder.printService = printService
        printicularOrder.reOrder = true
        // Pickup uses the validated store and delivery uses the old address; any other combination
        // sets neither.
        if (store != null && printService?.fulfillmentType == FulfillmentType.PICKUP) {
            printicularOrder.setStore(store, false)
        }else if(printService?.fulfillmentType == FulfillmentType.DELIVERY && address != null){
            printicularOrder.setAddress(address)
        }
    }

    private fun addOrderItemsToPrinticularOrder(order: V2Order, printicularOrder: PrinticularOrder): Boolean{
        // Without a print service nothing can be priced, so the warning is shown and false
        // returned.
        val printService = printService ?: run{
            view?.showNoItemsReorderableWarning()
            return false
        }
        order.singleLineItems?.forEach {
            // check if items are re-orderable before add them to the printicularOrder
            if(it.isReOrderable == false){
                return@forEach
            }
            // Each item gets a new photo with a unique REORDER-prefixed id, using the processed
            // image URL for both URIs.
            val uri = Uri.parse(it.processedImage?.url)
            val photo = Photo("REORDER"+ UUID.randomUUID(),
                uri,
                uri,
                SourceTypeEnum.PRINTICULAR_SERVER,
                it.processedImage?.mimeType)
            val photoOI = PhotoFirstOrderItem(photo)

            // The product is matched by id in the current print service's catalogue; items whose
            // product is gone are dropped silently.
            findV1ProductFromV2Product(it.getV2Product(), printService)?.let { v1product ->
                val lineItem = PhotoFirstLineItem(v1product, ArrayList())
                // A retailer id is passed only for pickup, where retailer-specific pricing can
                // apply.
                val retailerId = if (printService.fulfillmentType == FulfillmentType.PICKUP) {
                    order.store?.retailerId
                }else null

                if(!doesProductHavePrices(v1product, retailerId, printService)){
                    return@forEach
                }

                lineItem.quantity = it.quantity
                lineItem.addImage(getV1ImageFromV2Image(it.processedImage))
                photoOI.addLineItem(lineItem)
                printicularOrder.v2OrderItems.add(photoOI)
            }
        }
        // True when at least one item was added, whether or not others were dropped.
        return printicularOrder.v2OrderItems.isNotNullOrEmpty()
    }

    private fun findPrintService(printServiceId: String, printServices: List<IPrintService>): IPrintService? {
        return printServices.firstOrNull { printServiceId == it.id }
    }

    private fun findV1ProductFromV2Product(v2Product: V2Product?, printService: IPrintService): IProduct?{
        return printService.products?.firstOrNull { v2Product?.id == it.id }
    }

    private fun getV1ImageFromV2Image(v2Image: V2Image?): Image{
        val v1Image = Image()
        v1Image.externalUrl = v2Image?.url
        v1Image.bytesize = v2Image?.byteSize
        v1Image.checksum = v2Image?.checksum
        v1Image.filename = v2Image?.filename
        v1Image.pixelWidth = v2Image?.width
        v1Image.pixelHeight = v2Image?.height
        return v1Image
    }

    private fun doesProductHavePrices(product: IProduct, retailerId: String?, printService: IPrintService): Boolean{
        var hasPrices = false

        // Re-reads the product from the print service by id, shadowing the parameter; an unknown
        // id means no prices.
        val product = printService.products?.firstOrNull { it.id == product.id } ?: return false
        product.prices?.let {
            if (it.isNotEmpty()) {
                // Example: one price with retailer pricing not enforced gives true. Pickup with
                // enforced pricing and prices for retailers A and B but order retailer C gives
                // false. Delivery with enforced pricing and two prices reaches the last branch and
                // gives true.
                if (it.size == 1 && printService.doesEnforceRetailerPricing() != true) {
                    hasPrices = true
                }else if(printService.fulfillmentType == FulfillmentType.PICKUP && printService.doesEnforceRetailerPricing() == true){
                    product.prices?.firstOrNull { it.retailerId == retailerId }?.let {
                        hasPrices = true
                    }
                }else if (it.size > 0) {
                    hasPrices = true
                }
            }
        }
        return hasPrices
    }
}
