/*
 * Sends every order request through the private postOrder(isDryRun), which builds the full order
 * from the shared PrinticularOrder and from BasicInfoState as they are at call time. The activity
 * calls dryRun() to price the order whenever a section changes, pay() once isOrderDetailsValid()
 * passes, and postOrder() after the upload screen succeeds. A card order's nonce is set only by
 * pay(), so for a StripeConfig pay() has to run before the real post. Results reach the screen
 * only through the subscribed view, and every call to it is skipped while no view is attached.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import android.content.Context
import com.galvaren.paymentsdk.StripePaymentController
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2LineItemImage
import com.galvaren.printicularsdk.model.jsonapi.V2LineItemImageHolder
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2Payment
import com.galvaren.printicularsdk.model.jsonapi.V2PaymentPayInStore
import com.galvaren.printicularsdk.model.jsonapi.V2PaymentStripe
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PayInStoreConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.stripe.android.Stripe
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.BasicInfoState
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.PromoUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import kotlinx.coroutines.rx2.await
import java.util.TimeZone
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem as OrderLineItem

/**
 * Prices the order with the backend's dry run, takes the card payment and posts the order: the
 * contact details come from BasicInfoState, the store or delivery address and print service from
 * the order, the line items from the cart with the images uploaded for them.
 */
class PlaceOrderPresenter(
    private val context: Context,
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker,
    private val useLastName: Boolean
) : PlaceOrderNewContract.Presenter {

    /**
     * Set by subscribe and cleared by unsubscribe. Because every view call goes through ?., a
     * result that arrives while the screen is paused is dropped.
     */
    private var view: PlaceOrderNewContract.View? = null
    private val promoUtils = PromoUtils()

    /**
     * The card token made by pay(); sent with the order as its nonce.
     */
    private var nonce: String? = null

    override fun subscribe(view: PlaceOrderNewContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override suspend fun loadConfirmationContent() {
        try {
            // A failure is only logged. The order keeps whatever confirmation content it already
            // had, and the screen carries on.
            printicularOrder.confirmationContent = sdk.getContents(CONFIRMATION_CONTENT_TYPE)
        } catch (e: PrinticularSdkError) {
            tracker.logError("failed_to_get_confirmation_content", null, null, e.code, e.msg)
        }
    }

    override suspend fun dryRun() {
        try {
            // A dry run sends no nonce, so it can run any number of times just to price the order.
            val order = postOrder(true)
            // A null order leaves the totals that are already shown unchanged.
            if (order != null) view?.showTotals(order)
        } catch (e: PrinticularSdkError) {
            tracker.logError("failed_dry_run", null, null, e.code, e.msg)
            view?.showErrorMessage(e.msg)
        }
    }

    /**
     * Checks the stored validity flags, not the fields themselves. The surname counts only when
     * useLastName is set, and a store on the order is required only for a pickup order.
     */
    override fun isOrderDetailsValid(): Boolean =
        BasicInfoState.validName && BasicInfoState.validEmail && BasicInfoState.validPhone &&
                (!useLastName || BasicInfoState.validSurName) &&
                (printicularOrder.store != null || !isPickupOrder())

    /**
     * Pay in store needs no payment here. A card is turned into a token first; a declined card
     * ends in the payment error and nothing is uploaded or posted.
     */
    override suspend fun pay() {
        val paymentConfig = printicularOrder.paymentConfig
        // Any payment config other than StripeConfig skips the card step. The activity adds the
        // card section only for that config.
        if (paymentConfig !is StripeConfig) {
            view?.goToUploadScreen()
            return
        }
        val card = PaymentInfoState.card
        // PaymentInfoState keeps only the last valid card, so null means the card entry is missing
        // or incomplete.
        if (card == null) {
            view?.showErrorMessage(R.string.error_card_incomplete)
            return
        }
        // The progress is hidden on both the token path and the failure path. Hiding it enables
        // the place-order button again.
        view?.showPlaceOrderProgress()
        try {
            // The Rx token result is awaited and stored for the later real post; nothing is sent
            // to the order backend here.
            nonce = StripePaymentController(Stripe(context, paymentConfig.publishableKey ?: "")).getCardToken(card).await()
            view?.hidePlaceOrderProgress()
            view?.goToUploadScreen()
        } catch (e: Exception) {
            // Any exception here, not only a decline, is logged and shown to the user as a
            // declined payment.
            tracker.logError("card_payment_declined", null, null, null, e.message)
            view?.hidePlaceOrderProgress()
            view?.showPaymentDeclined()
        }
    }

    override suspend fun postOrder() {
        view?.showPlaceOrderProgress()
        try {
            // The real post carries the nonce made by pay(). A null order hides the progress and
            // leaves the screen as it is.
            val order = postOrder(false)
            view?.hidePlaceOrderProgress()
            if (order != null) {
                // The coupon is recorded only after a successful post, so a failed order does not
                // record it.
                val coupon = getCoupon()
                if (coupon != null) promoUtils.addCouponToSharedPreferences(context, coupon)
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.ORDER,
                    "order_placed",
                    printicularOrder.getCurrentPrintServiceNameOrEmpty(),
                    null
                )
                view?.goToConfirmationScreen(order)
            }
        } catch (e: PrinticularSdkError) {
            // Only PrinticularSdkError is handled here. The dialog gets the failure's message,
            // HTTP status and error code.
            tracker.logError("failed_to_place_order", null, null, e.code, e.msg)
            view?.hidePlaceOrderProgress()
            view?.showErrorDialog(
                e.msg, null, DialogType.ERROR, "PlaceOrderScreen", e.msg, e.status, e.code
            )
        }
    }

    private suspend fun postOrder(isDryRun: Boolean): V2Order? {
        // Splits the name field at its first space. "Jane Ann Doe" gives first name "Jane" and
        // remainder "Ann Doe", while "Jane" alone gives a null remainder. An empty field gives ""
        // as the first name.
        val nameParts = (BasicInfoState.name ?: "").trim().split(" ", limit = 2)
        val firstName = nameParts[0]
        // With useLastName the last name comes from its own field instead of the remainder of the
        // name.
        val lastName = if (useLastName) BasicInfoState.surName else nameParts.getOrNull(1)
        val printService = printicularOrder.printService
        // Arguments are positional. The address parts are null when the order has no address, and
        // the currency falls back to the print service's default. A print service or store of any
        // other type than V2PrintService or V2Store is sent as null. The nonce is withheld on a
        // dry run, and each cart line item is converted by toOrderLineItem.
        return sdk.postV2Order(
            isDryRun,
            firstName,
            lastName,
            BasicInfoState.phone,
            BasicInfoState.email,
            printicularOrder.address?.lineOne,
            printicularOrder.address?.lineTwo,
            printicularOrder.address?.city,
            null,
            PrintServiceUtils.getCountryCodeRespectReorder(context, printicularOrder),
            null,
            context.getString(R.string.app_name),
            BuildConfig.VERSION_NAME,
            printicularOrder.retailerCurrency ?: printService?.defaultCurrency,
            printService as? V2PrintService,
            TimeZone.getDefault().id,
            printicularOrder.store as? V2Store,
            if (isDryRun) null else nonce,
            getPayment(),
            printicularOrder.allV2LineItems.map { toOrderLineItem(it) },
            null,
            getCoupon(),
            null,
            null,
            isServiceFeeEnabled()
        )
    }

    /**
     * A null print service counts as not pickup, so no store is then required.
     */
    private fun isPickupOrder(): Boolean =
        printicularOrder.printService?.fulfillmentType == FulfillmentType.PICKUP

    /**
     * Every config that is not PayInStoreConfig, a null one included, is sent as a Stripe payment.
     */
    private fun getPayment(): V2Payment =
        if (printicularOrder.paymentConfig is PayInStoreConfig) V2PaymentPayInStore() else V2PaymentStripe()

    /**
     * A service fee is asked for only when the pay-in-store config sets it and the remote setting
     * allows it. Any other config gives false.
     */
    private fun isServiceFeeEnabled(): Boolean =
        (printicularOrder.paymentConfig as? PayInStoreConfig)?.isServiceFee == true && FirebaseSettings.isServiceFeeEnabled(context)

    /**
     * The promotion's coupon, while the promotion applies to this print service and its coupon
     * has not been used.
     */
    private fun getCoupon(): String? {
        // An order without promotion content has no coupon.
        val content = printicularOrder.content ?: return null
        if (!promoUtils.shouldEnableContent(context, content, printicularOrder.printService)) return null
        // A blank coupon is sent as null rather than as a code.
        return promoUtils.getPromoCoupon(content).ifBlank { null }
    }

    /**
     * The order line for a cart line item: product, quantity, template variant and the uploaded
     * images, highest sort order first. Rendered images (primary images, the cropped thumbnail) are
     * the processed ones, the photos the originals.
     */
    private fun toOrderLineItem(lineItem: V2LineItem): OrderLineItem {
        // The product is set only when it is a V2Product; otherwise the line is left without one.
        val orderLineItem = OrderLineItem()
        (lineItem.product as? V2Product)?.let { orderLineItem.setProduct(it) }
        orderLineItem.setQuantity(lineItem.quantity)
        // The variant is set only when the cart line item has one.
        lineItem.productTemplateVariantId?.let { orderLineItem.setVariant(it) }

        val images = lineItem.images.sortedWith(ImageSortOrderDescendingComparator())
        // Checksums of everything rendered for this line item: the primary images plus the cropped
        // thumbnail, if any.
        val renderedChecksums = lineItem.primaryImages.mapNotNull { it.checksum } +
                listOfNotNull(lineItem.croppedPhotoThumbnail?.checksum)
        // The match ignores case, so "AB12" on a primary image matches an image uploaded as
        // "ab12". An image with a null checksum never matches and goes to the originals. Both
        // lists keep the descending sort order.
        val (processed, originals) = images.partition { image ->
            renderedChecksums.any { it.equals(image.checksum, true) }
        }
        orderLineItem.setImages(V2LineItemImageHolder().apply {
            setOriginals(originals.map { V2LineItemImage(it.externalUrl, it.checksum, it.sortOrder) })
            setProcessed(processed.map { V2LineItemImage(it.externalUrl, it.checksum, it.sortOrder) })
        })
        return orderLineItem
    }

    companion object {
        /**
         * Content type that loadConfirmationContent asks the SDK for.
         */
        const val CONFIRMATION_CONTENT_TYPE = "confirmation"
    }
}
