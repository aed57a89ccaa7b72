/*
 * Edits the photos of a photo book line item: it keeps one page configuration per photo, each with
 * a single image region, and writes that list back into the line item. At construction it builds
 * the list, reusing stored configurations only while the line item's product equals the selected
 * product. Product switches, page moves and adding to the cart rebuild or copy the list, and clear
 * the line item's template fields where the product changed. Each region is center-cropped or
 * fit-centered from the product's pixel size, the photo's orientation and the category. Design
 * templates are loaded only for custom-cover products and are kept when their first page matches
 * the cover's aspect ratio.
 */
package com.zenvatia.printicularandroid.screen.bookedit.presenter

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.getDefaultFilter
import com.zenvatia.printicularandroid.extensions.getStaticPageCount
import com.zenvatia.printicularandroid.extensions.isCustomCoverAvailable
import com.zenvatia.printicularandroid.extensions.isWindowCoverAvailable
import com.zenvatia.printicularandroid.extensions.isWindowFirstPageAvailable
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ComponentImageType
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.getVariantFromProduct
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.DisplayType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PhotoBookEditPresenter(
    override val sdk: PrinticularSDK,
    override val v2Client: IClient,
    override val orderItem: V2OrderItem,
    override val lineItem: V2LineItem?,
    override var selectedProduct: IProduct,
    override val selectedCategory: CategoryListItem?,
    override val printService: IPrintService,
    private val templateRepository: TemplateRepository,
    private val tracker: AnalyticsTracker,
) : PhotoBookEditContract.Presenter {

    override var view: PhotoBookEditContract.View? = null

    /**
     * Only written by updateEditingMode.
     */
    private var inEditMode = false
    /**
     * Photo position of the last clicked page, where 0 is the cover photo; read by updateViews to
     * pick the page to show.
     */
    private var selectedIndex = 0
    /**
     * Set once initViews finds the line item stored under another product and logs its removal, so
     * addToCart logs the add again.
     */
    private var removalLogged = false
    /**
     * Built during construction, so it clears the line item's images and SVG locations before any
     * view is attached.
     */
    private var pageConfigurations = generateTemplatePageConfigurations()
    /**
     * Stays null until getTemplates runs, and is an empty list for products without a custom
     * cover.
     */
    private var validTemplates: List<ProductTemplate>? = null

    override fun subscribe(view: PhotoBookEditContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    /**
     * The removal check must run before item.product is overwritten, because the comparison reads
     * the old product.
     */
    override fun initViews() {
        lineItem?.let { item ->

            val oldProduct = item.product
            if (oldProduct != null && oldProduct != selectedProduct) {
                tracker.logRemoveFromCart(oldProduct)
                removalLogged = true
                resetTemplate()
            }

            view?.initRecyclerView(orderItem, item, selectedProduct)
            item.product = selectedProduct
        }
    }

    /**
     * The line item's product is replaced only after regeneration, because
     * generateTemplatePageConfigurations reuses stored configurations only while item.product
     * equals selectedProduct. After a real switch that check fails, so every page is rebuilt.
     * Assigning first would keep configurations made for the old product.
     */
    override fun changeProduct(product: IProduct) {
        selectedProduct = product

        lineItem?.let { item ->
            if (item.product != product) {
                resetTemplate()
            }
            pageConfigurations = generateTemplatePageConfigurations()

            item.product = product

            view?.updateRecyclerView(orderItem, item, selectedProduct)
        }
    }

    override suspend fun addToCart() {
        // New items are logged, and so is an existing line item whose removal was logged on a
        // product switch; otherwise it was counted when first added.
        if (lineItem == null || removalLogged) {
            tracker.logAddToCart(selectedProduct)
        }

        // The line item gets its own copy of the list, though the configuration objects in it are
        // shared with this presenter.
        lineItem?.pageConfigurations = pageConfigurations.toMutableList()
        lineItem?.product = selectedProduct
        lineItem?.clearImages()
        lineItem?.primaryImages?.clear()
        view?.renderComponentImages()
    }

    /**
     * Maps selectedIndex back to a view page by adding the static page count. For example, a count
     * of 2 and selectedIndex 3 give page 5. For the cover photo of custom- or window-cover
     * products, page 1 is shown, and the second call covers the window case.
     */
    override fun updateViews() {
        if (selectedProduct.isCustomCoverAvailable() && selectedIndex == 0) {
            view?.updatePage(1)
        } else {
            view?.updatePage(selectedIndex + selectedProduct.getStaticPageCount())
        }

        if (selectedProduct.isWindowCoverAvailable() && selectedIndex == 0) {
            view?.updatePage(1)
        }
    }

    override fun updateEditingMode(inEditMode: Boolean) {
        if (this.inEditMode != inEditMode) {
            this.inEditMode = inEditMode
        }
    }

    /**
     * Clears the selection on the configuration objects themselves, which are the same instances
     * generateTemplatePageConfigurations stored in the line item.
     */
    override fun clearSelectedRegions() {
        pageConfigurations.forEach { templatePageConfiguration ->
            templatePageConfiguration.selectedRegion = null
        }
    }

    /**
     * Page 0 is ignored. Other pages map to a photo position by subtracting the static page count,
     * so with a count of 2, page 4 is photo 2. A custom cover always maps to photo 0. The position
     * must be valid for both pageConfigurations and lineItem.photos, or the list access throws.
     */
    override fun onPageClicked(index: Int, frameType: FrameType?) {
        if (index > 0) {
            val photoPosition = if (frameType == FrameType.CUSTOM_COVER) {
                0
            } else {
                index - selectedProduct.getStaticPageCount()
            }

            selectedIndex = photoPosition

            pageConfigurations[photoPosition].regionConfigurations.firstOrNull()?.let { regionConfiguration ->
                lineItem?.let { item ->
                    val photo = item.photos[selectedIndex]
                    // Every region this presenter generates is an ImageRegionConfiguration, so the
                    // cast holds for lists it built.
                    val imageRegionConfiguration = regionConfiguration as ImageRegionConfiguration
                    view?.showEditImageBottomSheet(
                        orderItem = orderItem,
                        selectedProduct = selectedProduct,
                        photo = photo,
                        regionConfiguration = imageRegionConfiguration,
                        isDisplayTypeFitCenter = imageRegionConfiguration.getDisplayType() == DisplayType.FIT_CENTER,
                        frameType = frameType
                    )
                }
            }
        }
    }

    /**
     * Only books with a window or custom cover react, because only their first page is laid out
     * differently. Moving 0 to 3 rebuilds pages 0 and 3; moving 3 to 0 rebuilds pages 0 and 1.
     * Each rebuild uses whatever photo the line item holds at that index when called.
     */
    override fun onPageMoved(from: Int, to: Int) {
        if (from != to && (selectedProduct.isWindowCoverAvailable() || selectedProduct.isCustomCoverAvailable())) {
            if (from == 0) {
                resetPageConfigurations(0)
                resetPageConfigurations(to)
            }
            if (to == 0) {
                resetPageConfigurations(0)
                resetPageConfigurations(1)
            }
        }
    }

    /**
     * Replaces the line item's entry at index with a fresh configuration for the photo at that
     * index. For index 0 it reuses the line item's product template: its variant for the selected
     * product, that variant's first page and the page's first region. Other indices get plain
     * configurations with no template or page. The change reaches this presenter's
     * pageConfigurations only when both hold the same list object.
     */
    private fun resetPageConfigurations(index: Int) {
        val photo: Photo
        val cover = lineItem?.photos?.get(index)
        val regionConfiguration: ImageRegionConfiguration
        var mainPage: ProductTemplatePage? = null
        var productTemplate: ProductTemplate? = null

        if (cover != null) {
            photo = cover
            // Only the cover page keeps the line item's template
            if (index == 0) {
                productTemplate = lineItem?.productTemplate
                val templateVariant =
                    productTemplate?.getVariantFromProduct(selectedProduct)

                // A missing variant, page or region leaves these null, so
                // generateImageRegionConfiguration falls back to the plain center-crop path.
                val mainRegion = templateVariant?.pages?.firstOrNull()?.productTemplateImageRegions?.firstOrNull()
                mainPage = templateVariant?.pages?.firstOrNull()

                regionConfiguration = generateImageRegionConfiguration(
                    photo = photo,
                    region = mainRegion,
                    templateVariant = templateVariant,
                    mainPage = mainPage
                )
            } else {
                regionConfiguration = generateImageRegionConfiguration(photo)
            }

            val imageRegionConfiguration = arrayListOf<ImageRegionConfiguration>()
            imageRegionConfiguration.add(regionConfiguration)
            lineItem?.pageConfigurations?.set(
                index = index,
                element = TemplatePageConfiguration(
                    uuid = UUID.randomUUID().toString(),
                    selectedTemplate = productTemplate,
                    selectedTemplatePage = mainPage,
                    selectedRegion = null,
                    regionConfigurations = imageRegionConfiguration,
                    photo = photo
                )
            )
        }
    }

    /**
     * Clears the three template fields together, so the line item never keeps a template id
     * without its template.
     */
    private fun resetTemplate() {
        lineItem?.productTemplate = null
        lineItem?.productTemplateVariantId = null
        lineItem?.designerPrintTemplateId = null
    }

    /**
     * Existing configurations are matched to photos by equality, so duplicate photos share the
     * first match. They are reused only when the line item's product is still the selected one. A
     * cover photo whose stored configuration has no template gets a fresh one, and the template
     * fields are cleared. The new list is stored in the line item as the same object that is
     * returned.
     */
    private fun generateTemplatePageConfigurations(): List<TemplatePageConfiguration> {
        lineItem?.images?.clear()
        lineItem?.svgFileLocations?.clear()
        val pageConfigurations = arrayListOf<TemplatePageConfiguration>()
        lineItem?.photos?.forEach { photo ->
            val item =
                lineItem?.pageConfigurations?.find { it.photo == photo }
            if (item != null && lineItem?.product == selectedProduct) {
                // indexOf gives the first occurrence, so a later duplicate of the cover photo is
                // also treated as index 0.
                if (lineItem?.photos?.indexOf(photo) == 0 && item.selectedTemplate == null) {
                    pageConfigurations.add(generateTemplatePageConfiguration(photo))
                    resetTemplate()
                } else {
                    pageConfigurations.add(item)
                }
            } else {
                pageConfigurations.add(generateTemplatePageConfiguration(photo))
            }
        }

        lineItem?.pageConfigurations = pageConfigurations
        return pageConfigurations
    }

    /**
     * A default configuration: one generated region, no template, no selected region, and a new
     * random uuid.
     */
    private fun generateTemplatePageConfiguration(photo: Photo): TemplatePageConfiguration {
        val imageRegionConfiguration = arrayListOf<ImageRegionConfiguration>()
        imageRegionConfiguration.add(generateImageRegionConfiguration(photo))
        return TemplatePageConfiguration(
            uuid = UUID.randomUUID().toString(),
            selectedTemplate = null,
            selectedTemplatePage = null,
            selectedRegion = null,
            regionConfigurations = imageRegionConfiguration,
            photo = photo
        )
    }

    /**
     * Chooses the region's size and display type. The product's pixel size, 0 when unknown, is
     * laid out to the chosen orientation. For example, 3000x2000 for a portrait photo gives width
     * 2000 and height 3000. The template arguments lead to the template center-crop only when all
     * three are given.
     */
    private fun generateImageRegionConfiguration(
        photo: Photo,
        region: ProductTemplateImageRegion? = null,
        templateVariant: ProductTemplateVariant? = null,
        mainPage: ProductTemplatePage? = null
    ): ImageRegionConfiguration {
        val imageSizeCalculator = ImageSizeCalculator()
        val productWidth = selectedProduct.getPixelWidth(true) ?: 0
        val productHeight = selectedProduct.getPixelHeight(true) ?: 0

        // An orientation override on the product takes precedence over the photo's orientation
        val orientationOverride = selectedProduct.productMetaData?.getOrientationOverride()
        val isPortraitOrientation = when (orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> true
            ProductMetaData.OrientationOverride.LANDSCAPE -> false
            else -> imageSizeCalculator.isPortrait(photo)
        }
        val pixelWidth: Float = if (isPortraitOrientation) {
            Integer.min(productWidth, productHeight).toFloat()
        } else {
            Integer.max(productWidth, productHeight).toFloat()
        }
        val pixelHeight: Float = if (isPortraitOrientation) {
            Integer.max(productWidth, productHeight).toFloat()
        } else {
            Integer.min(productWidth, productHeight).toFloat()
        }

        // Null without a line item and -1 when the photo is absent, so neither counts as the first
        // page below.
        val index = lineItem?.photos?.indexOf(photo)

        // Any other category is always center-cropped. In photo books, a mismatch falls to
        // fit-center, for example a PORTRAIT override with a landscape photo gives width less than
        // height but not a portrait photo.
        return if (
            selectedCategory != CategoryListItem.PHOTO_BOOKS
            // Photos whose orientation matches the product are center-cropped
            || pixelWidth > pixelHeight && imageSizeCalculator.isLandscapePhoto(photo)
            || pixelWidth < pixelHeight && imageSizeCalculator.isPortrait(photo)
            || pixelWidth == pixelHeight && imageSizeCalculator.isSquarePhoto(photo)

            // The first page of books with a window first page or a custom cover
            // is always center-cropped.
            || selectedProduct.isWindowFirstPageAvailable() && index != null && index == 0
            || selectedProduct.isCustomCoverAvailable() && index != null && index == 0
        ) {
            if (templateVariant != null && region != null && mainPage != null) {
                generateCenterCropImageRegionConfiguration(photo, region, templateVariant, mainPage
                )
            } else {
                generateCenterCropImageRegionConfiguration(
                    photo,
                    pixelWidth,
                    pixelHeight
                )
            }
        } else {
            generateFitCenterImageRegionConfiguration(
                photo,
                pixelWidth,
                pixelHeight
            )
        }
    }

    /**
     * Scales the photo by the larger of the two ratios so it covers the region. The overflow is
     * split evenly by a negative offset. For example, a 4000x3000 photo in 2000x2000 gives scale
     * 0.667, a size of 2667x2000 and an offset of (-333, 0). The region is a new one at the origin
     * with the product's size, and normalized sizes hold the photo's own pixels.
     */
    private fun generateCenterCropImageRegionConfiguration(
        photo: Photo,
        width: Float,
        height: Float
    ): ImageRegionConfiguration {
        // Double division, so a zero photo dimension yields infinity or NaN rather than an
        // exception.
        val scale = max(
            width.toDouble() / photo.width,
            height.toDouble() / photo.height,
        ).toFloat()
        val normalizedWidth = photo.width * scale
        val normalizedHeight = photo.height * scale
        val imageRegionSettings =
            ImageRegionSettings(
                scaleX = scale,
                scaleY = scale,
                rotation = 0f,
                transX = 0f,
                transY = 0f,
                initTransX = (width - normalizedWidth) / 2,
                initTransY = (height - normalizedHeight) / 2,
                initRot = 0f,
                initScale = 1f,
                initImage = photo,
                displayType = DisplayType.CENTER_CROP
            )
        val templateImageRegion = ProductTemplateImageRegion().apply {
            setWidth(width.toDouble())
            setHeight(height.toDouble())
            setX(0.0)
            setY(0.0)
        }

        val imageRegionConfiguration =
            ImageRegionConfiguration(
                templateVariant = null,
                region = templateImageRegion,
                componentImage = null,
                initFit = false,
                initImageRegionSettings = imageRegionSettings,
                scaleX = scale,
                scaleY = scale,
                rotation = 0f,
                transX = 0f,
                transY = 0f,
                offsetX = (width - normalizedWidth) / 2,
                offsetY = (height - normalizedHeight) / 2,
                initRot = 0f,
                initScale = 1f,
                normalizedWidth = photo.width.toFloat(),
                normalizedHeight = photo.height.toFloat(),
                initImage = photo,
                displayType = DisplayType.CENTER_CROP,
                imageFilter = selectedProduct.getDefaultFilter(),
            )
        return imageRegionConfiguration
    }

    /**
     * Works in the template region's units. The scale is photo pixels per region unit, taking the
     * smaller ratio so the photo covers the region. For example, a 4000x3000 photo in a 100x100
     * region gives scale 30, a size of 133.3x100 and an offset of (-16.7, 0). Scale 1 is stored
     * because the normalized sizes already carry the scaling.
     */
    private fun generateCenterCropImageRegionConfiguration(
        photo: Photo,
        region: ProductTemplateImageRegion,
        templateVariant: ProductTemplateVariant,
        mainPage: ProductTemplatePage
    ): ImageRegionConfiguration {
        val scale = min(
            photo.width / (region.width ?: 0.0),
            photo.height / (region.height ?: 0.0)
        ).toFloat()
        val normalizedWidth = photo.width / scale
        val normalizedHeight = photo.height / scale
        val imageRegionSettings =
            ImageRegionSettings(
                scaleX = 1f,
                scaleY = 1f,
                rotation = 0f,
                transX = 0f,
                transY = 0f,
                initTransX = (((region.width
                    ?: 0.0) - normalizedWidth) / 2).toFloat(),
                initTransY = (((region.height
                    ?: 0.0) - normalizedHeight) / 2).toFloat(),
                initRot = 0f,
                initScale = 1f,
                initImage = photo,
                displayType = DisplayType.CENTER_CROP
            )

        val imageRegionConfiguration =
            ImageRegionConfiguration(
                templateVariant = templateVariant,
                region = region,
                componentImage = if (region.key.equals("main", true)) ComponentImage(
                    fileLocation = photo.fileLocation,
                    semanticKey = null,
                    type = ComponentImageType.IMAGE_REGION,
                    checksum = photo.checksum,
                    mimeType = photo.mimeType,
                ) else null,
                initFit = false,
                initImageRegionSettings = imageRegionSettings,
                scaleX = 1f, scaleY = 1f, rotation = 0f, transX = 0f, transY = 0f,
                offsetX = (((region.width ?: 0.0) - normalizedWidth) / 2).toFloat(),
                offsetY = (((region.height ?: 0.0) - normalizedHeight) / 2).toFloat(),
                initRot = 0f,
                initScale = 1f,
                normalizedWidth = normalizedWidth.toFloat(),
                normalizedHeight = normalizedHeight.toFloat(),
                initImage = photo,
                displayType = DisplayType.CENTER_CROP,
                imageFilter = selectedProduct.getDefaultFilter(),
            )
        return imageRegionConfiguration
    }

    /**
     * First scales the photo to cover the target, then shrinks that draft to fit inside it. For
     * example, 4000x3000 in 2000x2000 gives a draft of 2667x2000, then scale 0.75, a visible size
     * of 2000x1500 and an offset of (0, 250). The stored normalized sizes are the draft ones, with
     * scale applied on top.
     */
    private fun generateFitCenterImageRegionConfiguration(
        photo: Photo,
        width: Float,
        height: Float
    ): ImageRegionConfiguration {
        val photoWidth = photo.width
        val photoHeight = photo.height
        val draftScale = 1 / min(photoWidth.toDouble() / width, photoHeight.toDouble() / height)
        val draftWidth = photoWidth * draftScale
        val draftHeight = photoHeight * draftScale
        val scale = 1f / max(draftWidth / width, draftHeight / height).toFloat()
        val normalizedWidth = draftWidth * scale
        val normalizedHeight = draftHeight * scale
        val imageRegionSettings =
            ImageRegionSettings(
                scaleX = scale,
                scaleY = scale,
                rotation = 0f,
                transX = 0f,
                transY = 0f,
                initTransX = ((width - normalizedWidth) / 2).toFloat(),
                initTransY = ((height - normalizedHeight) / 2).toFloat(),
                initRot = 0f,
                initScale = 1f,
                initImage = photo,
                displayType = DisplayType.FIT_CENTER
            )
        val templateImageRegion = ProductTemplateImageRegion().apply {
            setWidth(width.toDouble())
            setHeight(height.toDouble())
            setX(0.0)
            setY(0.0)
        }

        val imageRegionConfiguration =
            ImageRegionConfiguration(
                templateVariant = null,
                region = templateImageRegion,
                componentImage = null,
                initFit = true,
                initImageRegionSettings = imageRegionSettings,
                scaleX = scale,
                scaleY = scale,
                rotation = 0f,
                transX = 0f,
                transY = 0f,
                offsetX = ((width - normalizedWidth) / 2).toFloat(),
                offsetY = ((height - normalizedHeight) / 2).toFloat(),
                initRot = 0f,
                initScale = 1f,
                normalizedWidth = draftWidth.toFloat(),
                normalizedHeight = draftHeight.toFloat(),
                initImage = photo,
                displayType = DisplayType.FIT_CENTER,
                imageFilter = selectedProduct.getDefaultFilter()
            )
        return imageRegionConfiguration
    }

    /**
     * Each onNextItems call replaces validTemplates with the filtered templates of that call, so
     * only the latest batch is kept. Errors and the last-page callback leave it unchanged.
     */
    override suspend fun getTemplates() {
        if (selectedProduct.isCustomCoverAvailable()) {
            templateRepository.getDesignTemplates(
                categoryId = selectedProduct.categoryId,
                templateType = null,
                isFolded = selectedProduct.isProductFolded,
                forceUpdate = false,
                onNextItems = { productTemplateList ->
                    validTemplates = filterTemplates(productTemplateList)
                },
                onError = { },
                onLastPageFetched = { }
            )
        } else {
            validTemplates = emptyList()
            return
        }
    }

    /**
     * False before any templates were loaded as well as when none matched.
     */
    override fun hasValidTemplates(): Boolean {
        return !(validTemplates.isNullOrEmpty())
    }

    // Keeps templates of the product's subcategory whose first page matches the cover's aspect ratio
    private fun filterTemplates(
        productTemplateList: List<ProductTemplate>
    ): List<ProductTemplate> {
        return productTemplateList.filter { productTemplate ->
            if (productTemplate != null) {
                // A cover with unknown size gives 0/0, which is NaN, so no page ratio can match
                // and every template is dropped.
                val productWidth =
                    selectedProduct.productMetaData?.photoBookMetaData?.cover?.width
                        ?: 0.0
                val productHeight =
                    selectedProduct.productMetaData?.photoBookMetaData?.cover?.height
                        ?: 0.0
                val selectedProductRatio = max(productWidth, productHeight) /
                        min(productWidth, productHeight)

                // Without a subcategory, any template with at least one category passes. A
                // template with no categories never passes.
                productTemplate.categories?.find {
                    it.category?.id ==
                            selectedProduct.productMetaData?.subcategoryId
                            || selectedProduct.productMetaData?.subcategoryId == null
                } ?: return@filter false

                // A variant counts only if its first page has a non-empty raster URL and its
                // long-to-short ratio is within 0.01 of the cover's. For example, an 8x10 cover
                // with ratio 1.25 matches a 1000x800 page, since orientation is ignored.
                productTemplate.variants?.find { productTemplateVariant ->
                    val pageRatio = productTemplateVariant.pages
                        ?.firstOrNull()
                        ?.rasterUrl
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { getPageRatio(productTemplateVariant) }
                        ?: return@find false
                    pageRatio?.let { abs(it - selectedProductRatio) < 0.01 } ?: false
                } ?: return@filter false
            }
            true
        }
    }

    /**
     * The long side divided by the short side is always at least 1 for positive sizes. A missing
     * dimension gives infinity or NaN, and a variant without pages gives null.
     */
    private fun getPageRatio(productTemplateVariant: ProductTemplateVariant): Double? {
        return productTemplateVariant
            .pages
            ?.firstOrNull()
            ?.let { page ->
                val width = page.width?.toDouble() ?: 0.0
                val height = page.height?.toDouble() ?: 0.0
                max(width, height) / min(width, height)
            }
    }

}
