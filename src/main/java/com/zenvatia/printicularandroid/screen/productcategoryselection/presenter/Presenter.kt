/*
 * Offers the products of one category for an order item, keeps track of the chosen product and
 * quantity, and turns that choice into a line item. The constructor narrows the product list and
 * picks a starting product, so `updateView` and most other methods depend on `selectedProduct`
 * being set, which `isSelectedProductInitialised` reports. `subscribe` must come before view
 * updates take effect, because every view call goes through the nullable `view`. `addToCart` hands
 * the line item to the view's `saveThumbnail`. `updateRegionConfiguration` and
 * `generatePreviewPhoto` both end in `finishView`, passing whether a new line item was created.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection.presenter

import android.net.Uri
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.generateDefaultPageConfiguration
import com.zenvatia.printicularandroid.extensions.saveRegionConfiguration
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.screen.productcategoryselection.ProductCategorySelectionContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * A non-null `lineItem` puts the presenter in edit mode: product selector and quantity controls
 * are hidden and the stored quantity is kept.
 */
class Presenter(
    private val orderItem: V2OrderItem,
    private val lineItem: V2LineItem?,
    private val analyticsTracker: AnalyticsTracker,
    private val productCategory: ICategory,
    private val productId: String?,
    private val enableArtPrints: Boolean,
    baseProducts: List<IProduct>
) : ProductCategorySelectionContract.Presenter {

    private var view: ProductCategorySelectionContract.View? = null
    private val products: List<IProduct>
    /**
     * Reading this before it is set throws `UninitializedPropertyAccessException`, so callers
     * should check `isSelectedProductInitialised` first.
     */
    private lateinit var selectedProduct: IProduct
    /**
     * Starts at 1; `decrementQuantity` never takes it below 1, and `incrementQuantity` has no
     * upper bound.
     */
    private var quantity: Int

    /**
     * The starting product is chosen in order: the edited line item's product, then the product
     * whose id equals `productId`, then the first valid product.
     */
    init {
        // Category ids are compared as strings, then products already in the order are dropped.
        this.products = baseProducts
            .filter { product -> product.getCategoryId().toString() == productCategory.id }
            .calculateValidProducts()
        quantity = 1
        // Stays uninitialised when there is no product to select
        (lineItem?.product
            ?: products.find { product -> product.id == productId }
            ?: products.firstOrNull())?.let { selectedProduct = it }
    }

    override fun subscribe(view: ProductCategorySelectionContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun updateView() {
        // A frame is looked up only when the order item yields a photo for the selected product.
        val photo = orderItem.getPhoto(selectedProduct)
        val productImage: IProductImage? =
            photo?.let { ProductUtils.getSuitableFrame(it, selectedProduct) }

        view?.apply {
            setUpProductSelector()

            if (orderItem.isDesignerPrint) {
                hideCroppingControls()
            } else {
                showCroppingControls()
            }

            val thumbnailViewSettingsBuilder =
                ThumbnailViewSettings.Builder(orderItem, selectedProduct)
                    .enableCropping(!orderItem.isDesignerPrint, false)

            val productImageFrame = productImage?.productImageFrame

            // With a frame, the frame drives the thumbnail; otherwise the view is sized by photo
            // orientation and gets a canvas overlay when wrap is above 0, or a shadow when it is 0
            // or missing.
            if (productImage != null && productImageFrame != null) {
                thumbnailViewSettingsBuilder.setFrameResource(true, productImageFrame)
            } else {
                val isPortrait = ImageSizeCalculator().isPortrait(photo)
                thumbnailViewSettingsBuilder.setViewSize(isPortrait)
                if ((selectedProduct.productMetaData?.wrap ?: 0) > 0) {
                    thumbnailViewSettingsBuilder.enabledCanvasOverlay()
                } else {
                    thumbnailViewSettingsBuilder.enableShadow()
                }
            }

            // When editing, the first page's saved region configurations are restored into the
            // thumbnail.
            lineItem?.pageConfigurations?.firstOrNull()?.regionConfigurations?.let {
                thumbnailViewSettingsBuilder.setProductTemplateRegionConfiguration(it)
            }

            if (isEditing()) {
                hideProductSelector()
                hideQuantityControls()
                showCropInformation()
            } else {
                showProductSelector()
                showQuantityControls()
                showProductCategoryInformation(productCategory)
            }
            setUpThumbnailView(thumbnailViewSettingsBuilder.build(), orderItem, selectedProduct)
        }
    }

    override fun isEditing(): Boolean = lineItem != null

    override fun addToCart() {
        // Analytics log only new additions, not edits.
        if (lineItem == null) {
            analyticsTracker.logAddToCart(selectedProduct)
        }

        // If `addNewLineItem` returns null, nothing further happens and no thumbnail is saved.
        val currentLineItem = lineItem ?: OrderHelper.addNewLineItem(orderItem, selectedProduct)

        currentLineItem?.let { lineItem ->
            // Only a newly added line item takes the chosen quantity
            if (this.lineItem == null) {
                lineItem.quantity = quantity
            }
            // Component images are emptied before the thumbnail is saved for the line item.
            lineItem.componentImages = emptyList()

            view?.saveThumbnail(lineItem)
        }
    }

    override fun setSelectedProduct(product: IProduct) {
        selectedProduct = product
    }

    override fun incrementQuantity() {
        quantity++
        view?.updateQuantityTextView(quantity)
    }

    override fun decrementQuantity() {
        // At quantity 1 the value stays 1, but the text view is still refreshed.
        if (quantity > 1) {
            quantity--
        }
        view?.updateQuantityTextView(quantity)
    }

    override fun updateRegionConfiguration(
        regionInformation: TemplateRegionInformation,
        lineItem: V2LineItem
    ) {
        // The default page configuration is generated before the lookup; if no image region exists
        // afterwards, nothing is saved but `finishView` is still called.
        orderItem.generateDefaultPageConfiguration(lineItem)

        lineItem.pageConfigurations?.firstOrNull()
            ?.regionConfigurations?.filterIsInstance<ImageRegionConfiguration>()
            ?.firstOrNull()?.apply {
                saveRegionConfiguration(regionInformation, region)
            }

        // The last argument is true only when this presenter created the line item rather than
        // editing one.
        view?.finishView(orderItem, selectedProduct, this.lineItem == null)
    }

    override fun clearLineItemImages(lineItem: V2LineItem) {
        lineItem.componentImages = emptyList()
        // `svgFileLocations` is nullable, so it is cleared only when present.
        lineItem.svgFileLocations?.clear()
        lineItem.primaryImages.clear()
        lineItem.images.clear()
    }

    override fun generatePreviewPhoto(
        preview: File,
        previewWidth: Int,
        previewHeight: Int
    ) {
        // Uses the order's line item whose product id matches the selected product; if none
        // matches, no preview is attached but the view still finishes.
        getLineItem()?.let {
            val uri = Uri.fromFile(preview)

            // Photo-first order items take the source type from their original photo; others from
            // the photo returned for no product.
            val sourceType = when (orderItem) {
                is PhotoFirstOrderItem -> orderItem.originalPhoto.sourceTypeEnum
                else -> orderItem.getPhoto(null)?.sourceTypeEnum
            }

            Photo(preview.path, uri, uri, sourceType, "image/jpeg").apply {
                val frame = ProductUtils.getSuitableFrame(orderItem.getPhoto(selectedProduct), selectedProduct)?.productImageFrame
                // Frame dimensions take precedence over the preview size passed in.
                width = frame?.width ?: previewWidth
                height = frame?.height ?: previewHeight
                it.croppedPhotoThumbnail = this
            }
        }

        view?.finishView(orderItem, selectedProduct, this.lineItem == null)
    }

    override fun getWrap(imageViewWidth: Int, imageViewHeight: Int): Int {
        val photo = orderItem.getPhoto(selectedProduct)
        // For a portrait photo, the ratio is the view width over the smaller product pixel side;
        // for landscape, square or missing photos it is the view height over the larger side.
        val (displayedPhotoWidth, displayedPhotoHeight) = if (photo != null
            && !ImageSizeCalculator().isLandscapePhoto(photo)
            && !ImageSizeCalculator().isSquarePhoto(photo)
        ) {
            Pair(
                imageViewWidth,
                min(
                    selectedProduct.getPixelWidth(true) ?: 0,
                    selectedProduct.getPixelHeight(true) ?: 0
                )
            )
        } else {
            Pair(
                imageViewHeight,
                max(
                    selectedProduct.getPixelWidth(true) ?: 0,
                    selectedProduct.getPixelHeight(true) ?: 0
                )
            )
        }
        // Example: portrait, view width 600, product 1200×1800 pixels: 600/1200 = 0.5, and a wrap
        // of 100 gives 50.
        val scaleFactor = displayedPhotoWidth / displayedPhotoHeight.toDouble()
        val wrap = scaleFactor * (selectedProduct.productMetaData?.wrap ?: 0)

        // `toInt` truncates toward zero, so 49.9 becomes 49.
        return wrap.toInt()
    }

    override fun getProducts(): List<IProduct> {
        // Re-filters the stored list so products that gained a line item after construction are
        // also excluded.
        return products.calculateValidProducts()
    }

    override fun isSelectedProductInitialised(): Boolean {
        return ::selectedProduct.isInitialized
    }

    private fun getLineItem(): V2LineItem? {
        return orderItem.lineItems.find { lineItem ->
            lineItem.product?.id == selectedProduct.id
        }
    }

    // Products that already have a line item in the order are left out
    private fun List<IProduct>.calculateValidProducts(): List<IProduct> {
        // A designer-print order item must return a `DesignerPrintsPhoto`; any other photo or null
        // makes the cast throw. Product order items offer no products at all.
        val products = when {
            orderItem.isDesignerPrint -> {
                val photo = orderItem.getPhoto(null)
                val dpPhoto = photo as DesignerPrintsPhoto
                ProductUtils.getDesignerPrintProducts(this, dpPhoto, enableArtPrints)
            }
            orderItem.isProductOrderItem -> {
                emptyList()
            }
            else -> {
                ProductUtils.getNonArtPrintProducts(this)
            }
        }

        val productsInOrder = mutableListOf<IProduct>()
        // Only line-item products found in the receiver list, by `equals`, are collected.
        orderItem.lineItems.forEach { lineItem ->
            lineItem.product?.let {
                if (this.contains(it)) {
                    productsInOrder.add(it)
                }
            }
        }
        val validProducts = products.toMutableList()
        // `removeAll` drops every equal element, so duplicates in the list are removed too.
        validProducts.removeAll(productsInOrder.toSet())

        return validProducts
    }
}
