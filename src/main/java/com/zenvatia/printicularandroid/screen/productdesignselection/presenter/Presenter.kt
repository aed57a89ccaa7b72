/*
 * Drives a screen where the user picks a product from one category and, for most categories, a
 * design template for an order item's photo. Construction narrows the category's products to those
 * valid for the order item and picks an initial product and template, either from the line item
 * being edited or from the requested or first product. Every view call is null-safe, so nothing is
 * shown until subscribe attaches a view. Design templates load asynchronously through the
 * repository, and its callbacks switch the view between list, no-designs and retry states.
 * addToCart creates or reuses a line item, and assignTemplateToLineItem, updateRegionConfiguration
 * and generatePreviewPhoto write the crop matrix, orientation, template variant and preview photo
 * onto line items.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection.presenter

import android.graphics.Matrix
import android.net.Uri
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.generateTemplatePageConfiguration
import com.zenvatia.printicularandroid.extensions.saveRegionConfiguration
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.screen.productdesignselection.ProductDesignSelectionContract
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import java.io.File
import kotlin.math.abs

/**
 * A non-null lineItem puts the presenter in editing mode: product and quantity are then fixed and
 * new-item analytics are skipped.
 */
class Presenter(
    private val analyticsTracker: AnalyticsTracker,
    private val printServiceId: Int,
    private val orderItem: V2OrderItem,
    lineItem: V2LineItem?,
    productId: String?,
    private val productCategory: ICategory,
    private val repository: TemplateRepository,
    private val tracker: AnalyticsTracker,
    private val enableArtPrints: Boolean,
    baseProducts : List<IProduct>
) : ProductDesignSelectionContract.Presenter {

    private var view: ProductDesignSelectionContract.View? = null
    /**
     * Computed once at construction from products whose category id equals productCategory's id,
     * so later changes to baseProducts are not picked up.
     */
    private val products = calculateValidProducts(baseProducts.filter { it.category?.id == productCategory.id })
    private var selectedTemplate: ProductTemplate?
    private lateinit var selectedProduct: IProduct
    private var hasLoadedDesigns = false
    private var quantity = 1
    private val lineItem: V2LineItem?

    init {
        this.lineItem = lineItem
        this.selectedTemplate = lineItem?.productTemplate
        quantity = 1
        val product = lineItem?.product
        // For example, with products [A, B], productId "B" selects B, an unknown id falls back to
        // A, and an empty list leaves selectedProduct unset.
        val initialProduct = if (product == null) {
            products.find { it.id == productId } ?: products.firstOrNull()
        } else {
            product
        }
        if (initialProduct != null) {
            this.selectedProduct = initialProduct
        }
    }

    override fun subscribe(view: ProductDesignSelectionContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }
    override fun createViews() {
        if (!shouldGetDesigns(productCategory.id?.toInt() ?: 0)) {
            view?.hideDesignTitle()
            view?.hideDesignRecyclerView()
            view?.hideRetryDesignView()
            view?.hideDesignRecyclerView()
        }
        // Cropping controls are hidden for designer prints, matching
        // enableCropping(!isDesignerPrint) in updateViews.
        if (orderItem.isDesignerPrint) {
            view?.hideCroppingControls()
        } else {
            view?.showCroppingControls()
        }

        view?.setTitle(productCategory.displayName ?: "")
        view?.setProductAdapterTitle(productCategory.displayName ?: "")
        view?.setUpProductSelector()

        updateViews()
    }
    override fun updateViews() {
        // Copied into a local val so the null check below can smart-cast the mutable field.
        val productTemplate = selectedTemplate
        val settingsBuilder = ThumbnailViewSettings.Builder(orderItem, selectedProduct)
                .enableCropping(!orderItem.isDesignerPrint, false)
                .enableShadow()

        // A template is applied only in categories that load designs; otherwise the thumbnail size
        // follows the photo's portrait or landscape orientation.
        if (shouldGetDesigns(productCategory.id?.toInt() ?: 0)) {
            if (productTemplate != null) {
                settingsBuilder.enableProductTemplate(productTemplate)
            } else {
                settingsBuilder.setViewSize(ImageSizeCalculator().isPortrait(orderItem.getPhoto(selectedProduct)))
            }
            settingsBuilder.enableShadow()
        } else {
            settingsBuilder.setViewSize(ImageSizeCalculator().isPortrait(orderItem.getPhoto(selectedProduct)))
        }

        // When editing, the saved region configurations of the first page are restored into the
        // thumbnail.
        lineItem?.pageConfigurations?.firstOrNull()?.regionConfigurations?.also {
            settingsBuilder.setProductTemplateRegionConfiguration(it)
        }

        // Editing hides the product selector and quantity controls because addToCart keeps the
        // existing item's product and quantity.
        if (lineItem != null) {
            view?.hideProductSelector()
            view?.hideQuantityControls()
        } else {
            view?.showProductSelector()
            view?.showQuantityControls()
        }

        view?.updateSaveButtonText()
        view?.setUpThumbnailView(settingsBuilder.build(), orderItem, selectedProduct)
        view?.setPagingListener()
    }

    override fun isEditing() = lineItem != null
    override fun hasLoadedDesigns() = this.hasLoadedDesigns

    override suspend fun getDesigns() {
        if (!shouldGetDesigns(productCategory.id?.toInt() ?: 0)) {
            view?.hideRetryDesignView()
            view?.hideNoDesignsView()
            view?.hideDesignRecyclerView()
            return
        }

        // All three design states are hidden before the request so that only the success or
        // failure callback decides which one appears.
        view?.hideRetryDesignView()
        view?.hideNoDesignsView()
        view?.hideDesignRecyclerView()
        repository.getDesignTemplates(productCategory.id?.toInt() ?: 0, null, null, false, null, false, {
            // Set in both the success and failure callbacks, so it means the request finished, not
            // that it succeeded.
            hasLoadedDesigns = true
            if (it.isEmpty()) {
                view?.showNoDesignsView()
                view?.hideRetryDesignView()
                view?.hideDesignRecyclerView()
            } else {
                view?.hideNoDesignsView()
                view?.hideRetryDesignView()
                view?.showDesignRecyclerView()
                // The selector is populated only when the order item has a photo for the selected
                // product; without one the list is shown empty.
                orderItem.getPhoto(selectedProduct)?.also { photo ->
                    view?.setUpDesignSelector(photo, orderItem.isDesignerPrint, it, selectedProduct)
                }
            }
        }, { exception ->
            hasLoadedDesigns = true
            view?.showRetryDesignView()
            view?.hideDesignRecyclerView()
            view?.hideNoDesignsView()
            tracker.logError("failed_to_get_templates", null, null, null, exception?.message)
        }, {})
    }

    override fun incrementQuantity() {
        quantity++
        view?.updateQuantityTextView(quantity)
    }

    override fun decrementQuantity() {
        // Quantity never drops below 1; there is no upper limit.
        if (quantity > 1) {
            quantity--
        }
        view?.updateQuantityTextView(quantity)
    }

    override fun addToCart() {
        if (lineItem == null) {
            // Add-to-cart analytics fire only for new line items, not when editing.
            analyticsTracker.logAddToCart(selectedProduct)
        }

        // OrderHelper may return null, in which case nothing is saved and no thumbnail is
        // requested.
        val lineItem: V2LineItem? = lineItem ?: OrderHelper.addNewLineItem(orderItem, selectedProduct)
        lineItem?.also {
            // this.lineItem is the field, so quantity and product are written only onto a newly
            // created item; an edited item keeps its values.
            if (this.lineItem == null) {
                it.quantity = quantity
                it.product = selectedProduct
            }
            view?.saveThumbnail(it)
        }
    }
    override fun getSelectedProduct(): IProduct {
        return this.selectedProduct
    }

    override fun setSelectedProduct(product: IProduct) {
        this.selectedProduct = product
        // The selected template is not reset when the product changes.
        view?.updateDesignView(product)
        updateViews()
    }

    override fun getSelectedDesign() = this.selectedTemplate

    override fun setSelectedDesign(productTemplate: ProductTemplate?) {
        // Does not refresh the thumbnail; the caller must call updateViews to show the new design.
        this.selectedTemplate = productTemplate
    }
    override fun getProducts() = products

    override fun generatePreviewPhoto(file: File, bitmapWidth: Int, bitmapHeight: Int) {
        // Looked up by the selected product's id in the order item, not taken from the field.
        val lineItem = getLineItem()

        val thumbnailViewSize = view?.getThumbnailViewSize()
        val uri = Uri.fromFile(file)
        // The preview's source type comes from the original photo for photo-first order items,
        // otherwise from getPhoto(null).
        val photo = Photo(file.path, uri, uri, if (orderItem is PhotoFirstOrderItem) {
            orderItem.originalPhoto
        } else {
            orderItem.getPhoto(null)
        }?.sourceTypeEnum, "image/jpeg")
        // The thumbnail's drawable size is preferred; the bitmap size is used when there is no
        // view or it reports no size.
        photo.width = thumbnailViewSize?.drawableWidth ?: bitmapWidth
        photo.height = thumbnailViewSize?.drawableHeight ?: bitmapHeight
        lineItem?.croppedPhotoThumbnail = photo

        // The last argument is true when this screen created a new line item.
        view?.finishView(orderItem, selectedProduct, this.lineItem == null)
    }

    override fun updateRegionConfiguration(regionInformation: TemplateRegionInformation, lineItem: V2LineItem) {
        // Only the first image region of the first page is updated; with no pages or image regions
        // this does nothing.
        lineItem.pageConfigurations?.firstOrNull()
            ?.regionConfigurations?.filterIsInstance<ImageRegionConfiguration>()?.firstOrNull()?.also {
                it.saveRegionConfiguration(regionInformation, it.region)
            }
    }

    override fun assignTemplateToLineItem(
        lineItem: V2LineItem,
        matrix: FloatArray,
        drawableWidth: Int,
        drawableHeight: Int,
        viewWidth: Int,
        viewHeight: Int
    ) {
        // A line item without a product is left unchanged.
        val product = lineItem.product ?: return
        val pageConfigurations = arrayListOf<TemplatePageConfiguration>()
        val variantFromProductAndTemplate = getVariantFromProductAndTemplate(selectedTemplate, product)
        val page = variantFromProductAndTemplate?.pages?.firstOrNull()
        val templates = page?.getProductTemplateTemplates()
        pageConfigurations.add(product.generateTemplatePageConfiguration(orderItem, lineItem, this.selectedTemplate, variantFromProductAndTemplate, page))
        // With a matched template page, orientation comes from its size (1200x1800 is vertical);
        // otherwise from the drawable's size.
        var isVertical = if (page != null && templates != null) {
            val templateHeight = page.height ?: 0
            val templateWidth = page.width ?: 0
            templateHeight > templateWidth
        } else {
            drawableHeight > drawableWidth
        }

        // A product orientation override beats both, and it is read from selectedProduct rather
        // than lineItem.product.
        selectedProduct.productMetaData?.orientationOverride?.let {
            isVertical = it == ProductMetaData.OrientationOverride.PORTRAIT
        }

        with(lineItem) {
            // Matrix.setValues reads the first nine floats of the array.
            this.matrix = Matrix().apply { setValues(matrix) }
            this.pageConfigurations = pageConfigurations
            this.vertical = isVertical
            this.designerPrintTemplateId = selectedTemplate?.id
            this.productTemplateVariantId = variantFromProductAndTemplate?.key
            this.productTemplate = selectedTemplate
        }
    }

    override fun clearLineItemImages(lineItem: V2LineItem) {
        // Empties each image collection on the line item; a null svgFileLocations is skipped.
        lineItem.componentImages = emptyList()
        lineItem.svgFileLocations?.clear()
        lineItem.primaryImages.clear()
        lineItem.images.clear()
    }

    /**
     * Ratios are taken as longer side over shorter side, so orientation does not matter. Example:
     * an 1800x1200 product has ratio 1.5; given variants whose first pages have ratios 1.333 and
     * 1.5, sorting puts 1.5 first, the difference 0 is under 0.01, and that variant is returned.
     * If only 1.333 exists, the difference 0.167 gives null.
     */
    override fun getVariantFromProductAndTemplate(productTemplate: ProductTemplate?, product: IProduct?): ProductTemplateVariant? {
        val productWidth = product?.getPixelWidth(false) ?: 0
        val productHeight = product?.getPixelHeight(false) ?: 0
        val productOrientatedMax = maxOf(productWidth, productHeight)
        val productOrientatedMin = minOf(product?.getPixelWidth(false) ?: 0, product?.getPixelHeight(false)
            ?: 0)

        // A product with a zero or unknown dimension has no ratio and matches no variant.
        if (productOrientatedMax == 0 || productOrientatedMin == 0) {
            return null
        }

        val productRatio = productOrientatedMax.toDouble() / productOrientatedMin
        val closestVariant = productTemplate?.variants?.sortedWith(Comparator { lhs, rhs ->
            val lhsTemplate = lhs.pages?.firstOrNull()
            val lhsDistance = if (lhsTemplate != null) {
                abs(productRatio - lhsTemplate.getTemplateRatio())
            } else {
                // Variants without pages sort last, so they are picked only when no variant has a
                // page, and then the page check below returns null.
                Double.MAX_VALUE
            }
            val rhsTemplate = rhs.pages?.firstOrNull()
            val rhsDistance = if (rhsTemplate != null) {
                abs(productRatio - rhsTemplate.getTemplateRatio())
            } else Double.MAX_VALUE
            compareValues(lhsDistance, rhsDistance)
        })?.firstOrNull() ?: return null

        val closestPage = closestVariant.pages?.firstOrNull() ?: return null
        if (abs(productRatio - closestPage.getTemplateRatio()) < 0.01) {
            return closestVariant
        }
        return null
    }

    override fun isDesignerPrint() = orderItem.isDesignerPrint
    override fun getCategoryId() = productCategory.id?.toInt() ?: 0

    private fun getLineItem(): V2LineItem? {
        // The first line item whose product id equals the selected product's id.
        return orderItem
                .lineItems
                .find { it.product?.id == selectedProduct.id }
    }
    private fun calculateValidProducts(products: List<IProduct>): List<IProduct> {
        val validProducts = if (orderItem.isDesignerPrint) {
            // Designer-print order items must be PhotoFirstOrderItem with a DesignerPrintsPhoto,
            // or these casts throw ClassCastException.
            val orderPhoto = (orderItem as PhotoFirstOrderItem).originalPhoto as DesignerPrintsPhoto
            ProductUtils.getDesignerPrintProducts(products, orderPhoto, enableArtPrints)
        } else {
            if (orderItem.isProductOrderItem) {
                // Product order items offer no products.
                emptyList()
            } else {
                ProductUtils.getNonArtPrintProducts(products)
            }
        }
        // Products already used by a line item are removed: valid [A, B, C] with B in the order
        // leaves [A, C].
        val existingProducts = orderItem.lineItems.mapNotNull { it.product }.filter { products.contains(it) }
        val calculatedProducts = ArrayList(validProducts).apply {
            removeAll(existingProducts.toSet())
        }

        return calculatedProducts
    }

    private fun ProductTemplatePage.getTemplateRatio(): Double {
        val width = this.width ?: 0
        val height = this.height ?: 0
        val max = maxOf(width, height).toDouble()
        return max / minOf(width, height)
    }
    override fun isSelectedProductInitialised() = ::selectedProduct.isInitialized

    // Categories for which no design templates are loaded
    private fun shouldGetDesigns(categoryId: Int): Boolean {
        return when (categoryId) {
            26 -> false
            43 -> false
            45 -> false
            42 -> false
            44 -> false
            else -> true
        }
    }

}
