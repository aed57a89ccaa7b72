/*
 * Binds one order item's line items into line-item rows. The presenter keeps no list of its own:
 * each call reads orderItem.lineItems afresh, so the item count and positions always follow the
 * list as the click handlers (or other code) leave it. The row's - and + buttons change the bound
 * line item in place, or remove it from the order item. After either change, onLineItemsChanged
 * lets the owner refresh the list, and a thumbnail tap reports the line item's current index
 * through onLineItemClicked.
 */
package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.CreativeControllerContract
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.OnClickActionType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.ProductUtils

/**
 * The line items of one order item: a thumbnail of the photo as it will be printed (tapping it
 * opens the crop), the product's name, the quantity with - and + and the price of the line.
 * Taking the quantity below 1 removes the line item.
 */
class LineItemListPresenter(
    private val orderItem: V2OrderItem,
    private val countrySettings: CountrySettings,
    private val printService: IPrintService,
    private val store: IStore?,
    private val enablePriceDisplay: Boolean,
    private val analyticsTracker: AnalyticsTracker,
    private val onLineItemClicked: (lineItemPosition: Int) -> Unit,
    private val onLineItemsChanged: () -> Unit
) : CreativeControllerContract.LineItemListPresenter {

    override fun bindView(holder: CreativeControllerContract.LineItemViewHolder, position: Int) {
        // A position no longer in the list, or a line item without a product, leaves the holder as
        // it is instead of throwing.
        val lineItem = orderItem.lineItems.getOrNull(position) ?: return
        val product = lineItem.product ?: return
        val photo = orderItem.getPhoto(product)

        // The index is looked up when the thumbnail is tapped, not taken from the bound position,
        // so it stays right after earlier line items have been removed.
        val settingsBuilder = ThumbnailViewSettings.Builder(orderItem, product)
            .enableOnViewClickListener({ _, _ -> onLineItemClicked(orderItem.lineItems.indexOf(lineItem)) }, OnClickActionType.CROP)
        // A framed product shows its frame; other products follow the photo's orientation, with the
        // wrap of a canvas shaded.
        val productImageFrame = ProductUtils.getSuitableFrame(photo, product)?.productImageFrame
        if (productImageFrame != null) {
            settingsBuilder.setFrameResource(true, productImageFrame)
        } else {
            settingsBuilder.setViewSize(ImageSizeCalculator().isPortrait(photo))
            // A missing wrap counts as 0, so only a positive wrap gets the canvas overlay; for
            // example, wrap 2 gives the overlay, while wrap 0 or no metadata gives the shadow.
            if ((product.productMetaData?.wrap ?: 0) > 0) {
                settingsBuilder.enabledCanvasOverlay()
            } else {
                settingsBuilder.enableShadow()
            }
        }
        // With a template, the first page's region configurations go along with it; without one,
        // those region configurations are still applied on their own when present; with neither,
        // no template is set on the thumbnail.
        lineItem.productTemplate?.let { template ->
            settingsBuilder.enableProductTemplate(template, regionConfigurations = lineItem.pageConfigurations?.firstOrNull()?.regionConfigurations)
        } ?: lineItem.pageConfigurations?.firstOrNull()?.regionConfigurations?.let {
            settingsBuilder.setProductTemplateRegionConfiguration(it)
        }
        holder.setUpThumbnailView(settingsBuilder.build(), orderItem, product)

        // The name falls back from the short description to the full name, then to empty text.
        holder.setProductName(product.shortDescription ?: product.name ?: "")
        holder.setProductQuantity(lineItem.quantity)

        // The price is per unit, and the row shows unit price times quantity, e.g. 2.50 × 3 =
        // 7.50. It is hidden when price display is off or the print service has no price for the
        // product in this store.
        val price = PrintServiceUtils.getPrice(countrySettings, printService, product, store)
        if (enablePriceDisplay && price != null) {
            holder.setProductPrice(price * lineItem.quantity, countrySettings.currencySettings.currency.orEmpty())
        } else {
            holder.disableProductPrice()
        }

        // Both listeners capture this line item object rather than its position, so they act on
        // the right item even after the list has shifted. Increment has no upper limit.
        holder.setOnIncrementClickListener {
            lineItem.quantity++
            onLineItemsChanged()
        }
        holder.setOnDecrementClickListener {
            // Quantity 3 goes to 2, but at quantity 1 the line item is removed and logged instead
            // of dropping to 0. onLineItemsChanged runs in both cases; after a removal, later
            // positions shift down by one.
            if (lineItem.quantity > 1) {
                lineItem.quantity--
            } else {
                orderItem.lineItems.remove(lineItem)
                analyticsTracker.logRemoveFromCart(product)
            }
            onLineItemsChanged()
        }
    }

    override fun getItemCount(): Int = orderItem.lineItems.size
}
