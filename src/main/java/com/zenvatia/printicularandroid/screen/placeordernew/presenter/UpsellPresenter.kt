/*
 * Finds the upsell product in the print service by task.productId, and the cart item that already
 * holds task.sourceProductId. Every public method does nothing when either one is missing. The
 * activity uses isUpsellOffered() to decide whether the upsell section exists at all. The fragment
 * calls updateViews() to fill the card and upsell() when the user accepts. Both lookups are
 * repeated on every call, so they follow the cart as it is at that moment.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.conditiondata.Upsell
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.ThumbnailDisplayType
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.settings.IPrintServiceSettings

/**
 * Offers the upsell product for the cart item that holds the product it goes with: the card shows
 * the user's photo as the upsell product, and accepting adds that product to the same cart item.
 */
class UpsellPresenter(
    private val printServiceSettings: IPrintServiceSettings?,
    private val printicularOrder: PrinticularOrder,
    private val upsell: Upsell
) : PlaceOrderNewContract.UpsellPresenter {

    private var view: PlaceOrderNewContract.UpsellView? = null

    override fun subscribe(view: PlaceOrderNewContract.UpsellView) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    /**
     * Null when the order has no print service, the service has no products, or none of them has
     * the task's product id.
     */
    private fun getUpsellProduct(): IProduct? =
        printicularOrder.printService?.products?.firstOrNull { it.id == upsell.task.productId }

    /**
     * The first cart item with a line item for the product the upsell goes with, and that product.
     */
    private fun getSourceOrderItem(): Pair<V2OrderItem, IProduct>? {
        for (orderItem in printicularOrder.v2OrderItems) {
            // Cart items are scanned in order and the first match wins. Within an item, the first
            // line item with the source product supplies that product.
            val product = orderItem.lineItems.firstOrNull { it.product?.id == upsell.task.sourceProductId }?.product
            if (product != null) return orderItem to product
        }
        return null
    }

    /**
     * The upsell's own conditions are checked last, only once both products have been found.
     */
    override fun isUpsellOffered(): Boolean =
        getUpsellProduct() != null && getSourceOrderItem() != null && upsell.doesMeetAllConditions(printicularOrder)

    override fun updateViews() {
        val upsellProduct = getUpsellProduct() ?: return
        val (orderItem, sourceProduct) = getSourceOrderItem() ?: return
        val viewData = upsell.upsellViewData

        view?.setHeaderText(viewData.title)
        view?.setButtonText(viewData.buttonText)
        view?.setButtonColor(viewData.buttonColorRes)
        view?.setButtonTextColor(viewData.buttonTextColorRes)

        // The header and button are filled even when the source item has no photo; in that case
        // only the thumbnail is skipped.
        val photo = orderItem.getPhoto(sourceProduct) ?: return
        // A framed thumbnail uses the first product image of the upsell product that has a frame.
        // With no such image, the thumbnail is sized from the photo instead.
        val frameImage = if (viewData.thumbnailDisplayType == ThumbnailDisplayType.FRAMED_USER_IMAGE) {
            upsellProduct.productImages?.firstOrNull { it.productImageFrame != null }
        } else null
        val frame = frameImage?.productImageFrame
        if (frameImage != null && frame != null) {
            view?.setThumbnailViewSize(frame)
            view?.setFrameImage(frameImage)
        } else {
            view?.setThumbnailViewSize(photo, upsellProduct, orderItem.isProductOrderItem)
        }
        // The source line item's matrix as its nine values. It is null when the line item or its
        // matrix is missing.
        val matrixValues = orderItem.getLineItem(sourceProduct)?.matrix?.let { matrix ->
            FloatArray(9).also { matrix.getValues(it) }
        }
        view?.setThumbnailImage(orderItem, sourceProduct, upsellProduct, matrixValues)
    }

    /**
     * Adds the task's quantity of the upsell product to the cart item, made from the same photos.
     */
    override fun upsell() {
        val upsellProduct = getUpsellProduct() ?: return
        val (orderItem, sourceProduct) = getSourceOrderItem() ?: return

        val existing = orderItem.getLineItem(upsellProduct)
        // An upsell product already in the item grows by the task's quantity: 1 held plus 2
        // offered makes 3.
        if (existing != null) {
            existing.quantity = existing.quantity + upsell.task.quantity
        } else {
            val lineItem = V2LineItem(upsellProduct)
            lineItem.quantity = upsell.task.quantity
            // A new line item takes the source line item's photos, so it prints the same images.
            orderItem.getLineItem(sourceProduct)?.photos?.forEach { lineItem.addPhoto(it) }
            orderItem.addLineItem(lineItem)
        }
        // Lets the screen react to the changed cart.
        view?.invokeUpdate()
    }
}
