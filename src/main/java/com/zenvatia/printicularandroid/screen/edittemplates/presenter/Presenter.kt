/*
 * Drives the template-editing screen. It keeps the chosen product, template and quantity, plus a
 * list of TemplatePageConfiguration objects with one entry per printable page. Each view event
 * changes that state and then calls back on the view. Every call goes through the nullable view
 * field, so calls made while no view is attached do nothing. The constructor filters the base
 * products and builds the first page list, subscribe attaches the view, and changing product or
 * template rebuilds the pages through generateTemplatePageConfigurations, carrying over photos
 * already placed. addToCart and the assign…ToLineItem methods then copy the final state into a
 * line item of the order.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.generateTemplatePageConfiguration
import com.zenvatia.printicularandroid.extensions.isFilteredImageProduct
import com.zenvatia.printicularandroid.extensions.isMultiImageProduct
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.getVariantFromProduct
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstLineItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * lineItem is null when a new item is being added and set when an existing one is edited. Among
 * the constructor properties only selectedRegion and inEditMode are var.
 */
class Presenter constructor(
    override val sdk: PrinticularSDK,
    override val orderItem: V2OrderItem,
    override val lineItem: V2LineItem?,
    val selectedProductId: String?,
    override val categoryId: String,
    override val subcategoryId: String? = null,
    override val printService: IPrintService,
    override val baseProductList: List<IProduct>,
    override val store: IStore?,
    override val v2Client: IClient,
    override var selectedRegion: ProductTemplateRegion? = null,
    override var inEditMode: Boolean = false,
    private val productGroup: ProductGroup? = null,
    private val availableTextColors: List<IColor>,
    private val availableTextFonts: List<IFont>,
    private val minimumTextSize: Int?,
    private val templateRepository: TemplateRepository,
    private val tracker: AnalyticsTracker,
    private val enableArtPrints: Boolean
) : EditTemplatesContract.Presenter {

    /**
     * Card pages (inside left, inside right, back) stored by getTemplatePages. It stays null until
     * that call succeeds, and while it is null generateTemplatePageConfigurations adds no such
     * pages.
     */
    private var pageProductTemplate: List<ProductTemplate>? = null
    override var view: EditTemplatesContract.View? = null

    /**
     * Mirrored into the line item on every change. decreaseQuantity never lowers it once it is 1
     * or less.
     */
    private var quantity: Int = 0
    /**
     * Index into pageConfigurations of the page being worked on. It returns to 0 whenever the page
     * list is rebuilt for a new product or template.
     */
    private var selectedIndex: Int = 0
    /**
     * Null means no template, and pages are then generated with no variant.
     */
    private var selectedTemplate: ProductTemplate? = null
    /**
     * Output of calculateValidProducts. updateProductBottomSheet recomputes it so that it follows
     * the current cart lines and the selected template.
     */
    private var products: List<IProduct> = emptyList()
    /**
     * One entry per page, and the first entry built here is always the main page. The list is
     * rebuilt whole on a product or template change, or a single entry is swapped by
     * updatePageConfiguration.
     */
    private var pageConfigurations: List<TemplatePageConfiguration>? = null
    override lateinit var selectedProduct: IProduct

    init {
        quantity = lineItem?.quantity ?: 1
        selectedTemplate = lineItem?.productTemplate
        products = calculateValidProducts(baseProductList, orderItem)
        // The line item's product wins, then the product matching selectedProductId, then the
        // first valid product. With no valid product the first base product only stands in
        // until subscribe closes the screen.
        selectedProduct = lineItem
            ?.product
            ?: products.firstOrNull { it.id == selectedProductId }
                    ?: products.firstOrNull() ?: baseProductList.first()

        // A photo book keeps only the first stored page, and other products reuse every stored
        // page. With no line item or no stored pages, pages are generated instead.
        // pageConfigurations is still null at this point, so a generated first page takes its
        // photo from the order item.
        pageConfigurations = if (selectedProduct.isPhotoBookProduct) {
            lineItem?.pageConfigurations?.take(1)
        } else {
            lineItem?.pageConfigurations
        } ?: generateTemplatePageConfigurations(selectedTemplate, selectedProduct)
    }

    override fun subscribe(view: EditTemplatesContract.View) {
        this.view = view
        // calculateValidProducts ran in init, before a view could be told to close the screen.
        if (products.isEmpty() && !orderItem.isProductOrderItem) {
            view.finishActivity(false, false, null)
        }
    }

    override fun unsubscribe() {
        this.view = null
    }

    /**
     * A region configuration only scrolls to the page that holds it and skips everything else.
     * Otherwise the bottom sheets are refreshed unless updateDisplayOnly is set, then the
     * thumbnails are redrawn, the save text is updated and progress is hidden.
     */
    override fun updateViews(updateDisplayOnly: Boolean, regionConfiguration: ProductTemplateRegionConfiguration?) {

        if (regionConfiguration != null) {
            findAndUpdateCorrectPage(regionConfiguration)
            return
        }

        if (!updateDisplayOnly) {
            updateAncillaryViews(false)
        }

        view?.updateThumbnailView(
            pageConfigurations ?: emptyList(),
            orderItem,
            selectedProduct,
            if (selectedProduct.isPhotoBookProduct) {
                lineItem?.photos?.firstOrNull()
            } else {
                null
            }
        )
        view?.updateSaveButtonText()
        view?.hideProgress()
    }

    override val isPhotoBookProduct: Boolean
        get() = selectedProduct.isPhotoBookProduct

    override val isRemoteFilterProduct: Boolean
        get() {
            // A product counts as remotely filtered when its metadata names either a default or a
            // backup transformation.
            return selectedProduct.productMetaData?.defaultTransformationId != null ||
                    selectedProduct.productMetaData?.backupTransformationId != null
        }

    override val isMultiImageProduct: Boolean
        get() = selectedProduct.isMultiImageProduct

    override fun updateTextOnThumbnailView(textRegionConfig: TextRegionConfiguration) {
        // Scrolls to the first page whose region list contains this configuration, matched with
        // equals. The labelled run lets return@loop stop forEachIndexed after the first match, and
        // with no match the view is not called.
        run loop@{
            pageConfigurations?.forEachIndexed { index, templatePageConfiguration ->
                if (templatePageConfiguration.regionConfigurations.contains(textRegionConfig)) {
                    view?.updateThumbnailIndex(index, inEditMode)
                    return@loop
                }
            }
        }
    }

    /**
     * True while an existing line item is being edited rather than a new one added.
     */
    override val isEditing: Boolean
        get() = lineItem != null

    /**
     * Refreshes the quantity, the product and design sheets, the decrement button and the product
     * name. The category name comes from the last base product in categoryId, or is empty when
     * none matches. forceUpdate is passed only to the design sheet.
     */
    private fun updateAncillaryViews(forceUpdate: Boolean) {
        val product = baseProductList.lastOrNull {
            it.category?.id == categoryId
        }

        val category = product?.category

        view?.setQuantity(quantity)
        view?.updateSelectProductBottomSheet(products, selectedProduct, category?.displayName ?: "")

        view?.updateSelectDesignBottomSheet(
            orderItem,
            categoryId.toInt(),
            productGroup?.templateType ?: selectedProduct.productMetaData?.templateCategoryOverride,
            selectedTemplate,
            selectedProduct,
            category?.displayName ?: "",
            forceUpdate
        )

        handleDecrementButton()
        view?.updateProductName(selectedProduct)
    }

    /**
     * Calling this with the current mode does nothing. Leaving edit mode clears every page's
     * selected region before all thumbnails are redrawn.
     */
    override fun updateEditingMode(inEditMode: Boolean) {
        if (this.inEditMode != inEditMode) {
            this.inEditMode = inEditMode
            if (!this.inEditMode) {
                pageConfigurations?.forEach {
                    it.selectedRegion = null
                }
            }
            view?.updateAllThumbnails(this.inEditMode)
        }
    }

    /**
     * Same first-match search as updateTextOnThumbnailView, but for a region of any kind.
     * updateViews uses it when given a region.
     */
    private fun findAndUpdateCorrectPage(productTemplateRegionConfiguration: ProductTemplateRegionConfiguration) {
        run loop@{
            pageConfigurations?.forEachIndexed { index, templatePageConfiguration ->
                if (templatePageConfiguration.regionConfigurations.contains(productTemplateRegionConfiguration)) {
                    view?.updateThumbnailIndex(index, inEditMode)
                    return@loop
                }
            }
        }
    }

    /**
     * Both the current selectedIndex and index must be valid page positions, because List.get
     * throws otherwise. The page being left loses its selection, and in edit mode it is redrawn.
     * On the new page the first text region is selected and its sheets shown only in edit mode. A
     * page without any text region closes all six text sheets. A page with text while not in edit
     * mode shows and hides nothing, because let then returns Unit and the run branch is skipped.
     */
    override fun setSelectedIndex(index: Int) {
        pageConfigurations?.get(selectedIndex)?.selectedRegion = null
        if (inEditMode) {
            view?.updateThumbnailIndex(selectedIndex, inEditMode)
        }
        selectedIndex = index
        pageConfigurations?.get(index)?.let { config ->
            config.regionConfigurations.mapNotNull { productTemplateRegionConfiguration ->
                if (productTemplateRegionConfiguration is TextRegionConfiguration) {
                    productTemplateRegionConfiguration
                } else {
                    null
                }
            }.firstOrNull()?.let {
                if (inEditMode) {
                    config.selectedRegion = it.productTemplateRegion
                    view?.updateTextBottomSheets(it)
                    view?.updateThumbnailIndex(index, inEditMode)
                }
            } ?: run {
                view?.hideAlignBottomSheet()
                view?.hideColorBottomSheet()
                view?.hideFontBottomSheet()
                view?.hideEditTextBottomSheet()
                view?.hideSizeBottomSheet()
                view?.hideTextEditingBottomSheet()
            }
        }
    }

    /**
     * Raises the count with no upper limit, writes it to the line item when there is one, and
     * refreshes the button and the shown value.
     */
    override fun increaseQuantity() {
        quantity++
        lineItem?.quantity = quantity
        assignLineItemQuantity()
        handleDecrementButton()
        view?.setQuantity(quantity)
    }

    override fun decreaseQuantity() {
        // Example: 3 becomes 2 and the button stays enabled, 2 becomes 1 and the button is
        // disabled, and at 1 the value stays as it is.
        quantity = if (quantity > 1) {
            quantity - 1
        } else {
            quantity
        }
        assignLineItemQuantity()
        handleDecrementButton()
        view?.setQuantity(quantity)
    }

    /**
     * Compares the variant the current template offers for the old product and for the new one. If
     * the new product has a variant and the same folded flag, pages are rebuilt only when the
     * variant differs. Otherwise the template is dropped and pages are built without one. In every
     * case the index returns to 0 and the sheets refresh, and the design sheet is forced to
     * rebuild when the folded flag changed.
     */
    override fun setSelectedProductItem(product: IProduct) {
        view?.showProgress()

        val currentSelectedVariant = selectedTemplate?.let { template ->
            getVariantFromProduct(template, selectedProduct)
        }

        val newSelectedVariant = selectedTemplate?.let { template ->
            getVariantFromProduct(template, product)
        }

        // Computed before selectedProduct is replaced, since it compares the old product with the
        // new one.
        val forceRecreateTemplateViews = selectedProduct.isProductFolded != product.isProductFolded
        selectedProduct = product

        if (newSelectedVariant != null && !forceRecreateTemplateViews) {

            if (currentSelectedVariant != newSelectedVariant) {
                // Clearing the list first means generateTemplatePageConfigurations finds no
                // earlier pages, so the new pages take their photos from the order item rather
                // than from the old pages.
                pageConfigurations = null
                pageConfigurations = generateTemplatePageConfigurations(selectedTemplate, selectedProduct)
                clearSelectedRegions()
            }
        } else {
            selectedTemplate = null
            pageConfigurations = null
            pageConfigurations = generateTemplatePageConfigurations(null, selectedProduct)
            clearSelectedRegions()
        }

        selectedIndex = 0
        updateAncillaryViews(forceRecreateTemplateViews)
        handleThumbnailDisplay()
    }

    override fun setSelectedTemplate(productTemplate: ProductTemplate?, forProduct: IProduct?) {
        // Ignored when the event is for a product other than the selected one and the template is
        // not in the repository's list.
        if (forProduct != selectedProduct && !templateRepository.templates.contains(productTemplate)) {
            return
        }

        // Here the old pages are not cleared before generating, so placed photos carry over to the
        // same page positions. Products are then refiltered, because calculateValidProducts keeps
        // only products whose ratio matches the selected template.
        if (selectedTemplate != productTemplate) {
            view?.showProgress()
            selectedTemplate = productTemplate
            pageConfigurations = generateTemplatePageConfigurations(productTemplate, selectedProduct)
            selectedIndex = 0
            clearSelectedRegions()
            updateProductBottomSheet()
        }

        updateViews(true, null)
        handleThumbnailDisplay()
    }

    /**
     * Recomputes the valid products against the current cart and template. With a view now
     * attached, an empty result can close the screen. Unlike updateAncillaryViews, the category
     * name here comes from the first valid product in categoryId.
     */
    override fun updateProductBottomSheet() {
        products = calculateValidProducts(baseProductList, orderItem)

        val product = products.firstOrNull {
            it.category?.id == categoryId
        }

        val category = product?.category
        view?.updateSelectProductBottomSheet(products, selectedProduct, category?.displayName ?: "")
    }

    /**
     * Walks every region of every page and compares it with ==. The first match returns from the
     * whole function, and the result is null when there are no pages or no match.
     */
    override fun getRegionConfiguration(productTemplateRegion: ProductTemplateRegion?): ProductTemplateRegionConfiguration? {
        return pageConfigurations?.let { configuration ->
            configuration.forEach { templatePageConfiguration ->
                templatePageConfiguration.regionConfigurations.forEach { productTemplateRegionConfiguration ->
                    if (productTemplateRegionConfiguration.productTemplateRegion == productTemplateRegion) {
                        return productTemplateRegionConfiguration
                    }
                }
            }
            null
        } ?: run {
            null
        }
    }

    /**
     * Stores the region as selected both here and on the current page, then acts on its
     * configuration, and does nothing when no configuration wraps it. An image region (or null)
     * opens the photo picker when its slot is empty and the image sheet when it is filled. A text
     * region opens the text controls.
     */
    override fun onProductTemplateRegionSelected(productTemplateRegion: ProductTemplateRegion?) {
        selectedRegion = productTemplateRegion
        pageConfigurations?.get(selectedIndex)?.selectedRegion = productTemplateRegion
        val regionConfiguration = getRegionConfiguration(productTemplateRegion)
        regionConfiguration?.let { config ->
            when (productTemplateRegion) {
                is ProductTemplateImageRegion, null -> {
                    // Image configurations supply their own photo. Any other configuration falls
                    // back to the order item's photo for the product.
                    val photo = if (config is ImageRegionConfiguration) config.getPhoto() else orderItem.getPhoto(selectedProduct)
                    if (photo == null) {
                        // Multi-image products pick one photo per region, while others ask for the
                        // product's minimum image count.
                        var imageCount: Int? = 1
                        if (!selectedProduct.isMultiImageProduct) {
                            imageCount = selectedProduct.minimumImages
                        }
                        view?.launchPhotoPicker(
                            imageCount,
                            emptyList(),
                            config as ImageRegionConfiguration,
                            {
                                view?.showProgress()
                            },
                            {
                                view?.hideProgress()
                            },
                            {
                                view?.hideProgress()
                                // Photos picked here always regenerate the pages, because
                                // resetPageConfigurations is true.
                                onPhotosUpdated(it, config as ImageRegionConfiguration, true)
                            }
                        )
                    } else {
                        view?.showEditImageBottomSheet(orderItem, selectedProduct, config as ImageRegionConfiguration)
                    }
                }
                is ProductTemplateTextRegion -> {
                    view?.showEditTextControlsBottomSheet(config as TextRegionConfiguration)
                }
                else -> {
                    // no-op
                }
            }
        }
    }

    /**
     * Product-first orders first write the picked photos into the order item, while photo-first
     * orders keep their photos and only refresh the pages. Next, multi-image products rebuild just
     * the page holding the region. Other products either regenerate every page when reset is asked
     * for, or redraw around the region. Last, the save button state is recomputed.
     */
    override fun onPhotosUpdated(selectedPhotos: List<Photo>, productTemplateImageRegionConfiguration: ImageRegionConfiguration, resetPageConfigurations: Boolean) {
        when (orderItem) {
            is ProductFirstOrderItem -> {
                if (selectedProduct.isPhotoBookProduct) {
                    val updatedPhotos = ArrayList<Photo>()
                    // For photo books the existing photo order is kept; the photo of the edited
                    // region is replaced by the one picked.
                    orderItem.lineItems.first().photos?.forEachIndexed { index, photo ->
                        if (photo == productTemplateImageRegionConfiguration.getPhoto()) {
                            updatedPhotos.add(selectedPhotos.first())
                        } else {
                            updatedPhotos.add(photo)
                        }
                    }
                    orderItem.setPhotos(updatedPhotos)
                } else if (selectedProduct.isMultiImageProduct) {
                    // For multi-image products the order item's photos are replaced only while the
                    // first page is being edited. Other pages hold their photo in their own page
                    // configuration, which updatePageConfiguration rebuilds.
                    if (selectedIndex == 0) {
                        orderItem.setPhotos(selectedPhotos)
                    }
                } else {
                    orderItem.setPhotos(selectedPhotos)
                }

                clearSelectedRegions()

                if (selectedProduct.isMultiImageProduct) {
                    updatePageConfiguration(productTemplateImageRegionConfiguration, resetPageConfigurations)
                } else {
                    if (resetPageConfigurations) {
                        pageConfigurations = generateTemplatePageConfigurations(selectedTemplate, selectedProduct)
                        updateViews(true, null)
                    } else {
                        updateViews(true, productTemplateImageRegionConfiguration)
                    }
                }

                view?.updateSaveButtonState(isSaveButtonEnabled)
            }
            is PhotoFirstOrderItem -> {
                clearSelectedRegions()

                if (selectedProduct.isMultiImageProduct) {
                    updatePageConfiguration(productTemplateImageRegionConfiguration, resetPageConfigurations)
                } else {
                    updateViews(true, productTemplateImageRegionConfiguration)
                }

                view?.updateSaveButtonState(isSaveButtonEnabled)
            }
        }
    }

    /**
     * The region must belong to one of the current pages: indexOf(null) gives -1, which the list's
     * set rejects. That page is regenerated with the region's photo and swapped in at the same
     * index.
     */
    private fun updatePageConfiguration(productTemplateImageRegionConfiguration: ImageRegionConfiguration, resetPageConfigurations: Boolean) {
        val configurationToUpdate = pageConfigurations?.firstOrNull {
            it.regionConfigurations.contains(productTemplateImageRegionConfiguration)
        }

        pageConfigurations?.indexOf(configurationToUpdate)?.let { pageIndex ->
            val updatedConfiguration = generatePageConfiguration(
                selectedTemplate,
                selectedProduct,
                selectedTemplate?.let { template ->
                    getVariantFromProduct(template, selectedProduct)
                },
                configurationToUpdate?.page,
                productTemplateImageRegionConfiguration.getPhoto()
            )

            updateSelectedPageConfiguration(updatedConfiguration, pageIndex)

            val imageRegion = updatedConfiguration.regionConfigurations.filterIsInstance<ImageRegionConfiguration>().firstOrNull()

            if (!resetPageConfigurations) {
                imageRegion?.copy(productTemplateImageRegionConfiguration)
            }

            // The view receives the new list. updateViews then scrolls to the page of the new
            // image region, or redraws all thumbnails when that page has none.
            view?.updatePageConfigurations(pageConfigurations)

            updateViews(true, imageRegion)
        }
    }

    /**
     * Writes the first page, the template, the variant key and the template id into the edited
     * line item, then moves on. With no pages nothing happens, and with no line item only the
     * navigation runs.
     */
    override fun updateBookCoverImage() {
        pageConfigurations?.firstOrNull()?.let { pageConfiguration ->
            lineItem?.apply {
                // this is the line item here, so the line item's own page list has its first entry
                // replaced, and that list must already hold one.
                this.pageConfigurations?.set(0, pageConfiguration)
                productTemplate = selectedTemplate
                productTemplateVariantId = selectedTemplate?.let { template ->
                    getVariantFromProduct(template, selectedProduct)
                }?.key
                designerPrintTemplateId = selectedTemplate?.id
            }
            view?.goToNextScreen(false)
        }
    }

    /**
     * Analytics run only outside the product-first flow. A product change on an existing line logs
     * a removal and an add, and a new line logs an add. The line item is the edited one or a new
     * one from OrderHelper, and the method stops silently when neither exists.
     */
    override fun addToCart(isProductFirstFlow: Boolean) {

        if (!isProductFirstFlow) {
            lineItem?.let {
                if (it.product != selectedProduct) {
                    tracker.logRemoveFromCart(it.product)
                    tracker.logAddToCart(selectedProduct)
                }
            }

            if (lineItem == null) {
                tracker.logAddToCart(selectedProduct)
            }
        }

        val updatedLineItem = lineItem ?: OrderHelper.addNewLineItem(orderItem, selectedProduct) ?: return
        updatedLineItem.quantity = quantity
        updatedLineItem.product = selectedProduct
        updatedLineItem.productTemplate = selectedTemplate
        val selectedVariant = selectedTemplate?.let { template ->
            getVariantFromProduct(template, selectedProduct)
        }
        selectedVariant?.let { variant ->
            val firstPage = variant.pages?.firstOrNull()
            // Orientation comes from the variant's first page, and taller than wide counts as
            // vertical. Example: 1200 wide by 1800 high gives true, while missing sizes count as 0
            // and give false.
            updatedLineItem.vertical = (firstPage?.height ?: 0) > (firstPage?.width ?: 0)
        }

        updatedLineItem.productTemplateVariantId = selectedVariant?.key
        updatedLineItem.designerPrintTemplateId = selectedTemplate?.id
        // Component images, SVG locations and both image lists are emptied, so nothing from an
        // earlier edit remains when the line item is rendered again.
        updatedLineItem.componentImages = emptyList()
        updatedLineItem.pageConfigurations = pageConfigurations?.toMutableList()
        updatedLineItem.svgFileLocations = ArrayList()
        updatedLineItem.images.clear()
        updatedLineItem.primaryImages.clear()

        if (selectedProduct.isMultiImageProduct) {
            assignPhotosToLineItem(updatedLineItem, pageConfigurations)
        }

        // Product-first lines, filtered products and multi-image products go through
        // renderComponentImages, and every other case navigates straight on.
        if (updatedLineItem is ProductFirstLineItem || selectedProduct.isFilteredImageProduct || selectedProduct.isMultiImageProduct) {
            view?.renderComponentImages(updatedLineItem)
        } else {
            view?.goToNextScreen(isProductFirstFlow)
        }
    }

    /**
     * Replaces the line item's photos with those of every image region, in page order then region
     * order. Empty regions are skipped, so a page without a photo adds nothing.
     */
    private fun assignPhotosToLineItem(lineItem: V2LineItem, pageConfigurations: List<TemplatePageConfiguration>?) {
        lineItem.removeAllPhotos()
        val photos = pageConfigurations?.flatMap { pageConfiguration ->
            pageConfiguration.regionConfigurations.filterIsInstance<ImageRegionConfiguration>().mapNotNull { it.getPhoto() }
        } ?: emptyList()

        photos.forEach {
            lineItem.addPhoto(it)
        }
    }

    /**
     * Tags the rendered component images with the client's upload bucket and the device id,
     * appends them to the line item, and stores the orientation and the variant key. Sizes come
     * from the photo book cover metadata, truncated to Int.
     */
    override fun assignCoverImageToLineItem(componentImages: List<ComponentImage>, pageConfiguration: TemplatePageConfiguration) {
        val lineItemToUpdate = lineItem ?: orderItem.getLineItem(selectedProduct) ?: return

        val pageConfigurationPage = pageConfiguration.page
        val width = selectedProduct.productMetaData?.photoBookMetaData?.cover?.getWidth()?.toInt() ?: 0
        val height = selectedProduct.productMetaData?.photoBookMetaData?.cover?.getHeight()?.toInt() ?: 0

        val orientationOverride = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> 1
            ProductMetaData.OrientationOverride.LANDSCAPE -> 2
            else -> null
        }

        // Decides which side is the width. An orientation override wins, then the page's own
        // shape, then the shape of the order item's photo, and otherwise landscape. Example: a
        // 2000 by 1500 cover with a page 800 wide and 1200 high gives 1500 wide and 2000 high.
        val (staticW, staticH) = when {
            orientationOverride == 1 -> {
                min(width, height) to max(width, height)
            }
            orientationOverride == 2 -> {
                max(width, height) to min(width, height)
            }
            pageConfigurationPage != null -> {
                if ((pageConfigurationPage.width ?: 0) < (pageConfigurationPage.height ?: 0)) {
                    min(width, height) to max(width, height)
                } else {
                    max(width, height) to min(width, height)
                }
            }
            ImageSizeCalculator().isPortrait(orderItem.getPhoto(selectedProduct)) -> {
                min(width, height) to max(width, height)
            }
            else -> {
                max(width, height) to min(width, height)
            }
        }

        val localBucket = v2Client.uploadBucket ?: ""
        componentImages.forEach {
            it.setRemoteFileLocation(localBucket, sdk.deviceId)
        }

        // Existing component images are kept and the new ones are added after them. From here on
        // the parameter name is shadowed by the combined list.
        val componentImages = ArrayList(lineItemToUpdate.componentImages).apply { addAll(componentImages) }
        lineItemToUpdate.componentImages = componentImages

        // With no override, vertical follows the chosen size (staticH greater than staticW), and
        // equal sides give false.
        val isPortrait = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> true
            ProductMetaData.OrientationOverride.LANDSCAPE -> false
            else -> (staticH > staticW)
        }
        lineItemToUpdate.vertical = isPortrait
        // Unlike assignNewImageToLineItem, this uses clearImages and leaves the line item's page
        // configurations as they are.
        lineItemToUpdate.clearImages()

        val selectedVariant = selectedTemplate?.let { template ->
            getVariantFromProduct(template, selectedProduct)
        }
        lineItemToUpdate.productTemplateVariantId = selectedVariant?.key
    }

    /**
     * Same flow as assignCoverImageToLineItem, with three differences. The sizes come from the
     * product's pixel dimensions. The line item is found by product equality among the order's
     * lines. A copy of the current pages is stored as well.
     */
    override fun assignNewImageToLineItem(componentImages: List<ComponentImage>, pageConfiguration: TemplatePageConfiguration) {
        val lineItemToUpdate = lineItem ?: orderItem.lineItems.firstOrNull {
            it.product == selectedProduct
        } ?: return

        val pageConfigurationPage = pageConfiguration.page

        // Missing pixel sizes count as 0. When both are missing, staticW and staticH are both 0,
        // so vertical is false unless an override says portrait.
        val width = selectedProduct.getPixelWidth(true) ?: 0
        val height = selectedProduct.getPixelHeight(true) ?: 0

        val orientationOverride = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> 1
            ProductMetaData.OrientationOverride.LANDSCAPE -> 2
            else -> null
        }

        val (staticW, staticH) = when {
            orientationOverride == 1 -> {
                min(width, height) to max(width, height)
            }
            orientationOverride == 2 -> {
                max(width, height) to min(width, height)
            }
            pageConfigurationPage != null -> {
                if ((pageConfigurationPage.width ?: 0) < (pageConfigurationPage.height ?: 0)) {
                    min(width, height) to max(width, height)
                } else {
                    max(width, height) to min(width, height)
                }
            }
            ImageSizeCalculator().isPortrait(orderItem.getPhoto(selectedProduct)) -> {
                min(width, height) to max(width, height)
            }
            else -> {
                max(width, height) to min(width, height)
            }
        }

        val updatedCustomOverlay = componentImages

        val localBucket = v2Client.uploadBucket ?: ""
        updatedCustomOverlay.forEach {
            it.setRemoteFileLocation(localBucket, sdk.deviceId)
        }

        val componentImages = ArrayList(lineItemToUpdate.componentImages).apply { addAll(updatedCustomOverlay) }
        lineItemToUpdate.componentImages = componentImages

        val isPortrait = when (selectedProduct.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> true
            ProductMetaData.OrientationOverride.LANDSCAPE -> false
            else -> (staticH > staticW)
        }
        lineItemToUpdate.vertical = isPortrait
        lineItemToUpdate.images.clear()
        val selectedVariant = selectedTemplate?.let { template ->
            getVariantFromProduct(template, selectedProduct)
        }
        lineItemToUpdate.productTemplateVariantId = selectedVariant?.key
        // A new list, so reassigning the presenter's list later does not change it, although the
        // page objects inside are shared.
        lineItemToUpdate.pageConfigurations = pageConfigurations?.toMutableList()
    }

    /**
     * On the current page a text region wins: it is selected and the text controls open. Without
     * one, the first image region opens the picker when it is empty, or is selected and opens the
     * image sheet when it is filled. A page with neither does nothing.
     */
    override fun handleEditTemplateSelected() {
        pageConfigurations?.let {
            it.get(selectedIndex)?.let { templatePageConfiguration ->
                (templatePageConfiguration.regionConfigurations.firstOrNull { textRegionConfiguration ->
                    textRegionConfiguration is TextRegionConfiguration
                })?.let {
                    selectedRegion = it.productTemplateRegion
                    templatePageConfiguration.selectedRegion = selectedRegion
                    view?.showEditTextControlsBottomSheet(it as TextRegionConfiguration)
                    return
                } ?: run {
                    (templatePageConfiguration.regionConfigurations.firstOrNull { it is ImageRegionConfiguration })?.let { imageConfiguration ->
                        val hasPhoto = (imageConfiguration as ImageRegionConfiguration).getPhoto() != null
                        if (!hasPhoto) {
                            view?.launchPhotoPicker(
                                selectedProduct.minimumImages,
                                emptyList(),
                                imageConfiguration,
                                {
                                    view?.showProgress()
                                },
                                {
                                    view?.hideProgress()
                                },
                                { photos ->
                                    view?.hideProgress()
                                    onPhotosUpdated(photos, imageConfiguration, true)
                                }
                            )
                        } else {
                            selectedRegion = imageConfiguration.productTemplateRegion
                            templatePageConfiguration.selectedRegion = selectedRegion
                            view?.showEditImageBottomSheet(orderItem, selectedProduct, imageConfiguration)
                        }

                    }
                }
            }
        }
    }

    /**
     * Loads the print service's template pages and keeps at most one page each of the inside-left,
     * inside-right and back card types. They are stored in that fixed order whatever order they
     * arrive in, with the first match of each type winning. Errors are only printed, and
     * pageProductTemplate then keeps its previous value.
     */
    override suspend fun getTemplatePages() {
        templateRepository.getTemplatePages(printService.id ?: "", {
            val productTemplates = arrayListOf<ProductTemplate>()

            val insideLeftPage = it.firstOrNull {
                it.templateType == "card-inside-left"
            }

            val insideRightPage = it.firstOrNull {
                it.templateType == "card-inside-right"
            }

            val backPage = it.firstOrNull {
                it.templateType == "card-back"
            }

            if (insideLeftPage != null) {
                productTemplates.add(insideLeftPage)
            }

            if (insideRightPage != null) {
                productTemplates.add(insideRightPage)
            }

            if (backPage != null) {
                productTemplates.add(backPage)
            }

            pageProductTemplate = productTemplates
        }, {
            it?.printStackTrace()
        }, {

        })
    }

    /**
     * Clears only the per-page selections, and the presenter's own selectedRegion stays set.
     */
    override fun clearSelectedRegions() {
        pageConfigurations?.forEach {
            it.selectedRegion = null
        }
    }

    private fun assignLineItemQuantity() {
        lineItem?.quantity = quantity
    }

    private fun handleThumbnailDisplay() {
        // Page thumbnails show only for non-photo-book products needing more than one image, and a
        // missing minimum counts as 0, which hides them.
        if (!selectedProduct.isPhotoBookProduct && (selectedProduct.minimumImages ?: 0) > 1) {
            view?.showPageThumbnails(orderItem, selectedProduct, pageConfigurations ?: emptyList())
        } else {
            view?.hidePageThumbnails()
        }
    }

    private fun handleDecrementButton() {
        if (quantity > 1) {
            view?.enableDecrementButton()
        } else {
            view?.disableDecrementButton()
        }
    }

    /**
     * Narrows the catalog in stages. Designer-print order items get the designer-print products
     * for their photo, product order items get none, and all others get the non-art-print
     * products. The result is then filtered by category id (compared as text), by subcategory id
     * (a null matches only null), by products not already on another cart line, and finally by
     * ratio match with the selected template.
     */
    private fun calculateValidProducts(products: List<IProduct>, orderItem: V2OrderItem): List<IProduct> {
        val productsInCart = arrayListOf<IProduct>()
        orderItem.lineItems.forEach {
            it.product?.let {
                productsInCart.add(it)
            }
        }

        val filteredByArtPrints = if (orderItem.isDesignerPrint) {
            // Designer-print order items must yield a DesignerPrintsPhoto here, otherwise the cast
            // throws.
            val filterPhoto = orderItem.getPhoto(null) as DesignerPrintsPhoto
            ProductUtils.getDesignerPrintProducts(products, filterPhoto, enableArtPrints)
        } else {
            if (orderItem.isProductOrderItem) {
                emptyList()
            } else {
                ProductUtils.getNonArtPrintProducts(products)
            }
        }

        val filteredByCategory = filteredByArtPrints.filter {
            it.categoryId.toString() == categoryId
        }

        val filteredBySubcategory = filteredByCategory.filter {
            it.getProductMetaData()?.subcategoryId == subcategoryId
        }

        val alreadySelectedId = lineItem?.product?.id

        // A product already in the cart is hidden unless it is the one this line item holds.
        // Example: the cart holds A and B and the line with A is being edited, so A stays and B is
        // dropped.
        val filteredByBlacklist = filteredBySubcategory.filter { validProduct ->
            productsInCart.none {
                it.id == validProduct.id
            } || validProduct.id == alreadySelectedId
        }

        val filteredByTemplate = filteredByBlacklist.filter {
            filterProductsForTemplate(it)
        }

        // With no valid product left the screen is closed; a product order item is offered none
        // to begin with, so it stays open on its own product.
        if (filteredByTemplate.isEmpty() && !orderItem.isProductOrderItem) {
            view?.finishActivity(false, false, null)
        }

        return filteredByTemplate
    }

    private fun filterProductsForTemplate(product: IProduct) : Boolean {
        // Products with categoryId 50 or 91 pass without a ratio check. Otherwise a product passes
        // when its long-to-short ratio is within 0.01 of some variant's first page. With no
        // template every product passes, and a template with missing or empty variants rejects all
        // of them.
        if (product.categoryId == 50 || product.categoryId == 91) {
            return true
        }
        val width = max(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0)
        val height = min(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0)
        val productRatioString =  product.productMetaData?.ratioOverride
        // The ratio comes from the photo book cover size, else from ratioOverride text split on a
        // colon, else from the pixel size. Example: an override of 2:3 gives 3 / 2 = 1.5, which a
        // 1200 by 1800 variant page matches exactly.
        val productRatio = if (product.isPhotoBookProduct) {
            val width = product.productMetaData?.photoBookMetaData?.cover?.getWidth() ?: 0.0
            val height = product.productMetaData?.photoBookMetaData?.cover?.getHeight() ?: 0.0
            max(width, height) / min(width, height)
        } else if (productRatioString == null) {
            width / height.toDouble()
        } else {
            val ratioParts = productRatioString.split(":")
            val num1 = ratioParts[0].toDouble()
            val num2 = ratioParts[1].toDouble()
            max(num1, num2) / min(num1, num2)
        }

        val template = selectedTemplate ?: return true
        template.variants?.let {
            if (it.isEmpty()) {
                return false
            }
            it.forEach { variant ->
                val pageRatio = getPageRatio(variant)
                pageRatio?.let { ratio ->
                    if (abs(ratio - productRatio) < 0.01) {
                        return true
                    }
                }
            }
            return false
        } ?: return false
    }

    /**
     * Long side over short side of the variant's first page, so orientation does not matter, and
     * null when the variant has no pages.
     */
    private fun getPageRatio(variant : ProductTemplateVariant) : Double? {
        variant.pages?.firstOrNull()?.let { page ->
            return max(page.width?.toDouble() ?: 0.0, page.height?.toDouble()  ?: 0.0) / min(page.width?.toDouble()  ?: 0.0, page.height?.toDouble()  ?: 0.0)
        } ?: return null
    }

    /**
     * Builds the first page from the variant that fits the product, reusing the current first
     * page's photo or else the order item's photo. Non-photo-book products needing more than one
     * image get extra pages. With categoryId 3, one page is added per stored card template,
     * without a photo override. Otherwise one page is added per remaining variant page.
     */
    private fun generateTemplatePageConfigurations(selectedTemplate: ProductTemplate?, selectedProduct: IProduct): List<TemplatePageConfiguration> {
        val variant = selectedTemplate?.let { template ->
            getVariantFromProduct(template, selectedProduct)
        }
        val page = variant?.pages?.firstOrNull()
        val pageConfigurations = arrayListOf<TemplatePageConfiguration>().apply {
            add(
                generatePageConfiguration(
                    selectedTemplate,
                    selectedProduct,
                    variant,
                    page,
                    this@Presenter.pageConfigurations?.firstOrNull().getPagePhoto() ?: orderItem.getPhoto(selectedProduct)
                )
            )

            if (!selectedProduct.isPhotoBookProduct && (selectedProduct.minimumImages ?: 1) > 1) {
                if (selectedProduct.categoryId == 3) {
                    pageProductTemplate?.let {
                        it.forEach { productTemplate ->
                            val productVariant = getVariantFromProduct(productTemplate, selectedProduct)

                            val pageProduct = productVariant?.pages?.getOrNull(0)
                            add(
                                generatePageConfiguration(
                                    productTemplate,
                                    selectedProduct,
                                    productVariant,
                                    pageProduct
                                )
                            )
                        }
                    }
                } else {
                    // index counts from 0 over the pages after the first, so index + 1 lines up
                    // with the same page in the current list. Example: the variant's third page
                    // reuses the photo of the current third configuration.
                    variant?.pages?.drop(1)?.forEachIndexed { index, page ->
                        add(
                            generatePageConfiguration(
                                selectedTemplate,
                                selectedProduct,
                                variant,
                                page,
                                this@Presenter.pageConfigurations?.getOrNull(index + 1).getPagePhoto()
                            )
                        )
                    }
                }
            }
        }

        return pageConfigurations
    }

    /**
     * Photo of the first image region on the page, and null for a null page or one without image
     * regions.
     */
    private fun TemplatePageConfiguration?.getPagePhoto(): Photo? {
        return this?.regionConfigurations
            ?.filterIsInstance<ImageRegionConfiguration>()
            ?.firstOrNull()
            ?.getPhoto()
    }

    private fun generatePageConfiguration(
        selectedTemplate: ProductTemplate?,
        selectedProduct: IProduct,
        variant: ProductTemplateVariant?,
        page: ProductTemplatePage?,
        photoOverride: Photo? = null
    ): TemplatePageConfiguration {
        // Passes the presenter's colors and fonts to the product extension, and a missing minimum
        // text size becomes 8.
        return selectedProduct.generateTemplatePageConfiguration(
            orderItem,
            lineItem,
            selectedTemplate,
            variant,
            page,
            availableTextColors,
            availableTextFonts,
            minimumTextSize ?: 8,
            photoOverride
        )
    }

    /**
     * Assigns a copy holding the new page at index and leaves the old list object unchanged. The
     * index must lie within the list.
     */
    private fun updateSelectedPageConfiguration(updatedPageConfiguration: TemplatePageConfiguration, index: Int) {
        pageConfigurations = pageConfigurations?.toMutableList()?.apply {
            set(index, updatedPageConfiguration)
        }
    }

    private fun allPhotosSelected(): Boolean {
        // A page whose first image region has no photo, or that has no image region, makes this
        // false. A null list gives false, while an empty list gives true.
        return pageConfigurations?.all {
            it.regionConfigurations.filterIsInstance<ImageRegionConfiguration>().firstOrNull()?.getPhoto() != null
        } ?: false
    }

    override val isSaveButtonEnabled: Boolean
        get() = if (selectedProduct.isMultiImageProduct) {
            allPhotosSelected()
        } else {
            orderItem.getPhoto(selectedProduct) != null
        }
}
