/*
 * Presents a thumbnail of one product in an order. setUpView stores the view, settings, order
 * item, product and photo, and then bindView sends sizing, filter, colours, click and crop icons,
 * a resolution warning, the image and the frame layers to the view. Most of the state is held in
 * ThumbnailViewSettings, which later calls such as detectRegion, setSelectedRegion and handleText
 * read and update. To choose the image, the code tries in turn a region configuration, a stored
 * crop matrix from the line item, a ready cropped thumbnail, and area-of-interest detection, which
 * can auto-crop and write a matrix back to the line item. setUpView must run before any other
 * method, because the lateinit fields are read without checks.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.presenter

import android.graphics.Matrix
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.extensions.getDefaultFilter
import com.zenvatia.printicularandroid.model.getVariantFromProduct
import com.zenvatia.printicularandroid.model.v2.PhotoFirstLineItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.AreaOfInterestDetector
import com.zenvatia.printicularandroid.ui.thumbnailfragment.ThumbnailViewContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.OnClickActionType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import kotlin.math.max
import kotlin.math.min

/**
 * resolutionCheckEnabled gates handleResolutionCheck. autoCropEnabled must be true together with
 * the settings' autoCroppingEnabled before detection runs, and the detection callback checks it
 * again. drawFrameImage gates only the plain product-frame and book-frame paths; template, border
 * and region frames are drawn regardless of it.
 */
class Presenter(
    private val resolutionCheckEnabled: Boolean,
    private val areaOfInterestDetector: AreaOfInterestDetector,
    private val autoCropEnabled: Boolean,
    private val drawFrameImage: Boolean = true
) : ThumbnailViewContract.Presenter {

    /**
     * Reading this before setUpView has assigned it throws UninitializedPropertyAccessException,
     * and the same holds for product and thumbnailViewSettings.
     */
    private lateinit var orderItem: V2OrderItem
    /**
     * Used only when no image region configuration supplies a photo, and by isPortrait as its
     * first choice before the order item's photo.
     */
    private var photo: Photo? = null
    private lateinit var product: IProduct
    /**
     * Every view call goes through ?., so with a null view nothing is drawn, getWrap returns 0 and
     * getScale returns 0.0.
     */
    private var view: ThumbnailViewContract.View? = null
    private lateinit var thumbnailViewSettings: ThumbnailViewSettings

    override fun setUpView(
        view: ThumbnailViewContract.View,
        settings: ThumbnailViewSettings,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?
    ) {
        this.view = view
        this.thumbnailViewSettings = settings
        this.orderItem = orderItem
        this.product = product
        this.photo = photo

        // bindView reads every field assigned above, so it has to come after them.
        bindView()
    }

    override fun updateText(textRegionConfiguration: TextRegionConfiguration) {
        // The text update is dropped when the settings carry no template variant.
        thumbnailViewSettings.productTemplateVariant?.let { templateVariant ->
            view?.setText(textRegionConfiguration.currentSettings, templateVariant)
        }
    }

    override fun onClick() {
        // Nothing happens when no action is set. Whether the view's listener calls this at all is
        // decided by handleOnClickHandlers.
        this.thumbnailViewSettings.onClickAction?.let { it(orderItem, product) }
    }

    override fun setUpOverlay() {
        handleCanvasOverlay()
    }

    override fun shouldIncludeWrapOnBitmapDisplay(): Boolean {
        // When the canvas overlay is shown, the overlay draws the wrap, so the bitmap is told to
        // leave it out.
        return !thumbnailViewSettings.displayCanvasOverlay
    }

    /**
     * Converts the product's wrap from product pixels to view pixels. The scale is the larger of
     * the short-side ratio and the long-side ratio. For a 300x500 view and a 1500x2000 product,
     * the ratios are 300/1500 = 0.2 and 500/2000 = 0.25, so the scale is 0.25, and a wrap of 100
     * becomes 25. The method returns 0 when there is no view or no view size.
     */
    override fun getWrap(): Int {
        val displayCanvasOverlay = thumbnailViewSettings.displayCanvasOverlay

        view?.getPhotoViewSize()?.let { sizeDetail ->
            val viewWidth = sizeDetail.viewWidth.toDouble()
            val viewHeight = sizeDetail.viewHeight.toDouble()
            val shorterSide = min(viewWidth, viewHeight)
            val longerSide = max(viewWidth, viewHeight)

            // The pixel size depends on the displayCanvasOverlay flag passed to the product, so
            // the overlay and non-overlay thumbnails are scaled against different product sizes.
            val pixelWidth = product.getPixelWidth(displayCanvasOverlay) ?: 0
            val pixelHeight = product.getPixelHeight(displayCanvasOverlay) ?: 0
            val smallestWidth = min(pixelWidth, pixelHeight).toDouble()
            val largestWidth = max(pixelWidth, pixelHeight)
            val smallScale = shorterSide / smallestWidth
            val largeScale = longerSide / largestWidth.toDouble()
            val scale = max(smallScale, largeScale)

            val wrapInPixels = product.getProductMetaData()?.wrap ?: 0
            val scaledWrap = wrapInPixels * scale
            // toInt truncates, so a scaled wrap of 20.9 becomes 20.
            return scaledWrap.toInt()
        }

        return 0
    }

    /**
     * Returns null when there is no template. Otherwise getVariantFromProduct picks the variant
     * for the given product.
     */
    override fun getVariantFromProductAndTemplate(productTemplate: ProductTemplate?, product: IProduct?): ProductTemplateVariant? {
        var productTemplateVariant: ProductTemplateVariant? = null

        if (productTemplate != null) {
            productTemplateVariant = productTemplate.getVariantFromProduct(product)
        }

        return productTemplateVariant
    }

    private fun bindView() {
        // Set up Image
        // If region configurations are set, display their photo, otherwise, display the default.
        val imageRegionConfiguration = thumbnailViewSettings.regionConfigurations
                ?.firstOrNull { regionConfig -> regionConfig is ImageRegionConfiguration } as? ImageRegionConfiguration
        // A photo from an image region configuration takes priority over the one passed to
        // setUpView.
        val targetPhoto = imageRegionConfiguration?.getPhoto() ?: photo
        // Whether this resolves to a variant decides the branch below: template frames and
        // highlights when it does, plain product frames or card borders when it does not.
        val suitableProductTemplateVariant = getVariantFromProductAndTemplate(thumbnailViewSettings.productTemplate, product)
                ?: thumbnailViewSettings.productTemplateVariant

        // This frame is used twice: as the book frame drawn over a template design, and as the
        // plain frame when there is no template.
        val productImageFrame = ProductUtils.getSuitableFrame(targetPhoto, product, thumbnailViewSettings.frameType)

        // handleViewSize runs before handlePhotoDisplay, whose auto-crop path reads
        // getPhotoViewSize to build its matrix.
        handleViewSize()
        handleFilter(imageRegionConfiguration)
        handleBackgroundColor()
        handlePhotoElevation()
        handleOnClickHandlers()
        handleCropping()
        // The resolution check is skipped when there is no photo to measure.
        targetPhoto?.let { handleResolutionCheck(it) }
        handleShadow()
        handleMargins()
        handleRegionDetection()
        handlePhotoDisplay(targetPhoto, imageRegionConfiguration)

        // There are three frame choices. A selected image region draws the frame around that
        // region, a custom cover draws it against the product, and any other case draws the page
        // with the card border.
        if (suitableProductTemplateVariant != null) {
            val selectedRegion = thumbnailViewSettings.selectedTemplateRegion
            if (selectedRegion is ProductTemplateImageRegion) {
                val productTemplatePage = thumbnailViewSettings.productTemplatePage
                handleFrameImage(suitableProductTemplateVariant, productTemplatePage, selectedRegion)
            } else if (thumbnailViewSettings.frameType == FrameType.CUSTOM_COVER) {
                handleFrameImage(suitableProductTemplateVariant, product)
            } else {
                val productTemplatePage = thumbnailViewSettings.productTemplatePage
                val border = product.getProductMetaData()?.card?.border
                handleFrameImage(suitableProductTemplateVariant, productTemplatePage, border)
            }

            if (thumbnailViewSettings.showTemplateRegions) {
                // If neither the settings nor the variant provide a page, bindView returns here,
                // so the book frame step below is skipped for this bind.
                val productTemplatePage = thumbnailViewSettings.productTemplatePage
                        ?: suitableProductTemplateVariant.pages?.firstOrNull() ?: return
                val regions = mutableListOf<ProductTemplateRegion>()
                productTemplatePage.productTemplateTextRegions?.let { regions.addAll(it) }
                productTemplatePage.productTemplateImageRegions?.let { regions.addAll(it) }
                handleAreaHighlights(regions)
            } else {
                view?.clearSelectedRegion()
            }

            // The book frame is drawn on top of the template design only when the settings name a
            // frame type.
            if (thumbnailViewSettings.frameType != null && productImageFrame != null) {
                handleBookFrameImage(productImageFrame)
            }
        } else {
            // Without a template, a product frame takes priority, then the card border alone; when
            // neither exists, both frame layers are hidden.
            if (productImageFrame != null) {
                handleFrameImage(productImageFrame)
            } else if (hasBorder()) {
                val border = product.getProductMetaData()?.card?.border
                handleFrameImage(border)
            } else {
                view?.hideFrameImage()
                view?.hideBookFrameImage()
            }
        }
    }

    /**
     * The page is looked up in this order: the settings' page, the preset variant's first page,
     * then the first page of the variant derived from the template for the settings' product.
     */
    private fun handleViewSize() {
        val selectedProduct = thumbnailViewSettings.product

        var productTemplatePage = thumbnailViewSettings.productTemplatePage
                ?: thumbnailViewSettings.productTemplateVariant?.pages?.firstOrNull()
        if (productTemplatePage == null) {
            val variant = getVariantFromProductAndTemplate(thumbnailViewSettings.productTemplate, selectedProduct)
            productTemplatePage = variant?.pages?.firstOrNull()
        }
        // A template is treated as absent when neither a template nor a variant is set, or when no
        // page could be found.
        val dontUseTemplate = !hasProductTemplateDesign() || productTemplatePage == null

        // For framed images, a hidden frame sizes the view to the frame's window alone, and no
        // size is set when that window is null. A shown frame sizes the view to the whole frame,
        // plus the page when a template is used.
        if (isFramedImage()) {
            val productFrameImage = thumbnailViewSettings.productImageFrame
            if (productFrameImage != null) {
                val frameType = thumbnailViewSettings.frameType

                val displayFrameImage = thumbnailViewSettings.showProductImageFrame

                if (!displayFrameImage) {
                    productFrameImage.window?.let { view?.setPhotoViewSize(it) }
                } else if (dontUseTemplate) {
                    view?.setPhotoViewSize(productFrameImage)
                } else {
                    view?.setPhotoViewSize(productFrameImage, selectedProduct, productTemplatePage)
                }
            }
        } else if (dontUseTemplate && !hasBorder()) {
            // Without a template or border, the orientation override or else the photo's orientation sizes the view.
            val orientation = selectedProduct.getProductMetaData()?.orientationOverride
            if (orientation != null) {
                val isPortraitOrientation = orientation == ProductMetaData.OrientationOverride.PORTRAIT
                view?.setPhotoViewSize(selectedProduct, isPortraitOrientation, thumbnailViewSettings.displayCanvasOverlay)
            } else {
                // A missing photo orientation is treated as landscape.
                val isPortrait = thumbnailViewSettings.isPhotoPortrait ?: false
                view?.setPhotoViewSize(selectedProduct, isPortrait, thumbnailViewSettings.displayCanvasOverlay)
            }
        } else {
            // This branch is reached when a template page is used or the product has a card
            // border. In image editing mode with an image region selected, the view is sized to
            // that region, with the orientation taken from isPortrait.
            val isPortrait = thumbnailViewSettings.isPhotoPortrait ?: false
            val selectedRegion = thumbnailViewSettings.selectedTemplateRegion
            val border = selectedProduct.getProductMetaData()?.card?.border
            view?.let {
                if (selectedRegion is ProductTemplateImageRegion &&
                    thumbnailViewSettings.enableImageEditingMode) {
                    val portrait = isPortrait(selectedProduct, productTemplatePage)
                    it.setPhotoViewSize(portrait, productTemplatePage, selectedRegion, selectedProduct, border)
                } else {
                    it.setPhotoViewSize(selectedProduct, isPortrait, border, productTemplatePage)
                }
            }
        }
    }

    private fun handleBackgroundColor() {
        thumbnailViewSettings.backgroundColor?.let { view?.setBackgroundColor(it) }
    }

    private fun handlePhotoElevation() {
        // Page and cover frames are drawn flat. For any other frame type, no call is made, so the
        // view keeps its current elevation.
        if (thumbnailViewSettings.frameType == FrameType.LEFT_PAGE ||
            thumbnailViewSettings.frameType == FrameType.RIGHT_PAGE ||
            thumbnailViewSettings.frameType == FrameType.CUSTOM_COVER
        ) {
            view?.setPhotoElevation(0f)
        }
    }

    private fun handleOnClickHandlers() {
        // Maps the action type to the visible icon and to whether clicks are allowed. The three
        // crop types show the crop icon, PREVIEW shows the preview icon, and any other type hides
        // both and blocks clicks.
        val onClicksEnabled = when (thumbnailViewSettings.onClickActionType) {
            OnClickActionType.CROP, OnClickActionType.CARD_CROP, OnClickActionType.FRAME_CROP -> {
                view?.hidePreviewIcon()
                view?.showCropIcon()
                true
            }
            OnClickActionType.PREVIEW -> {
                view?.hideCropIcon()
                view?.showPreviewIcon()
                true
            }
            else -> {
                view?.hideCropIcon()
                view?.hidePreviewIcon()
                false
            }
        }
        // The listener is enabled only when an action exists and the type allows clicks.
        if (thumbnailViewSettings.onClickAction != null && onClicksEnabled) {
            view?.enableOnClickListener()
        } else {
            view?.disableOnClickListener()
        }
    }

    private fun handleCropping() {
        if (thumbnailViewSettings.croppingEnabled) {
            // whiteSpaceEnabled is passed on only when cropping is enabled.
            view?.enableCropping(thumbnailViewSettings.whiteSpaceEnabled)
        } else {
            view?.disableCropping()
        }
    }

    private fun handleResolutionCheck(photo: Photo) {
        if (resolutionCheckEnabled) {
            val imageSizeCalculator = ImageSizeCalculator()
            // A new calculator is created for each check, and null is passed as its third
            // argument.
            if (imageSizeCalculator.isPhotoLargeEnoughForProduct(photo, product, null)) {
                view?.hideWarning()
            } else {
                view?.showResolutionWarning()
            }
        }
    }

    private fun handleShadow() {
        if (thumbnailViewSettings.enableShadow) {
            view?.showShadow()
        } else {
            view?.hideShadow()
        }
    }

    private fun handleMargins() {
        // This only hides margins. When showMargins is true, no call is made and the view keeps
        // whatever margins it has.
        if (!thumbnailViewSettings.showMargins) {
            view?.hideMargins()
        }
    }

    private fun handleRegionDetection() {
        // This only enables the listener. It is never disabled here.
        if (thumbnailViewSettings.enableSelectionListener) {
            view?.enableSelectionListener()
        }
    }

    /**
     * Chooses the image source and matrix. It uses a region configuration when the line item has
     * no user matrix, a ready cropped thumbnail or the original photo with a stored matrix, or
     * area-of-interest detection when no detection result is recorded yet.
     */
    private fun handlePhotoDisplay(photo: Photo?, imageRegionConfiguration: ImageRegionConfiguration?) {
        val currentOrderItem = orderItem
        val lineItem = getLineItem(currentOrderItem, product)

        val productTemplateVariant = getVariantFromProductAndTemplate(thumbnailViewSettings.productTemplate, product)
                ?: thumbnailViewSettings.productTemplateVariant

        // If we have custom image settings, display them instead of general cropping
        if (imageRegionConfiguration != null && lineItem?.matrix == null) {
            setDefaultImageDisplay(photo, imageRegionConfiguration)
            return
        }

        val hasManualCroppingApplied: Boolean
        var imageMatrix: FloatArray? = null

        // A line item saved against a different template variant counts as manually cropped but
        // carries no matrix. This includes a missing line item while a variant is set, because the
        // null key differs from the variant's key. The user's matrix wins over the auto-crop
        // matrix, and each is copied into the nine values Android's Matrix.getValues fills.
        if (productTemplateVariant?.key != lineItem?.productTemplateVariantId) {
            hasManualCroppingApplied = true
        } else if (lineItem?.matrix != null) {
            hasManualCroppingApplied = true
            imageMatrix = FloatArray(9)
            lineItem.matrix?.getValues(imageMatrix)
        } else if (lineItem?.autoCropThumbnailMatrix != null) {
            hasManualCroppingApplied = true
            imageMatrix = FloatArray(9)
            lineItem.autoCropThumbnailMatrix?.getValues(imageMatrix)
        } else {
            hasManualCroppingApplied = false
        }

        // With a ready cropped photo, the original photo is shown with its matrix, movable, only
        // while cropping is enabled and a crop applies. Otherwise the prepared thumbnail is shown
        // as a fixed image.
        if (lineItem?.isCroppedPhotoReady == true && !currentOrderItem.isDesignerPrint) {
            if (thumbnailViewSettings.croppingEnabled && hasManualCroppingApplied) {
                setDefaultImageDisplay(photo, imageMatrix, false)
            } else {
                setDefaultImageDisplay(lineItem.croppedPhotoThumbnail, null, true)
            }
        } else {
            // null means no detection result is recorded, which includes the case of no line item.
            // true shows the photo uncropped, and false shows it with any stored matrix.
            val areaOfInterestsCroppedOut = lineItem?.isAreasOfInterestCroppedOut
            if (areaOfInterestsCroppedOut == null) {
                val wrap: Int = if (thumbnailViewSettings.displayCanvasOverlay) {
                    0
                } else {
                    product.getProductMetaData()?.wrap ?: 0
                }
                // Both the settings flag and the constructor flag must be set. Otherwise a
                // designer print is shown fixed, and any other item is shown movable.
                if (thumbnailViewSettings.autoCroppingEnabled && autoCropEnabled) {
                    handleAreaOfInterestDetection(photo, wrap)
                } else {
                    setDefaultImageDisplay(photo, imageMatrix, currentOrderItem.isDesignerPrint)
                }
            } else if (areaOfInterestsCroppedOut) {
                setDefaultImageDisplay(photo, null, false)
            } else {
                setDefaultImageDisplay(photo, imageMatrix, false)
            }
        }
    }

    private fun handleAreaOfInterestDetection(photo: Photo?, wrap: Int) {
        // The first callback receives whether areas of interest are cropped out. The second shows
        // the photo uncropped, and the third does nothing.
        areaOfInterestDetector.detectIfAreasOfInterestAreCroppedOutForProduct(orderItem, thumbnailViewSettings.product, { isCropped ->
            if (isCropped && autoCropEnabled) {
                autoCrop(photo)
            } else {
                val lineItem = getLineItem(orderItem, product)
                // Only a PhotoFirstLineItem is marked here. Clearing the auto-crop
                // matrix and setting the flag to false sends later binds to the "not cropped out"
                // branch instead of detecting again.
                if (lineItem is PhotoFirstLineItem) {
                    lineItem.isAreasOfInterestCroppedOut = false
                    lineItem.setAutoCropThumbnailMatrix(null)
                }
                setDefaultImageDisplay(photo, null, false)
            }
        }, {
            setDefaultImageDisplay(photo, null, false)
        }, {})
    }

    private fun handleCanvasOverlay() {
        val productMetaData = product.getProductMetaData()
        val wrap = productMetaData?.wrap ?: 0
        // The overlay is shown only when the settings ask for it and the wrap is positive. Its
        // width comes from getWrap, so it is in view pixels, not product pixels.
        if (thumbnailViewSettings.displayCanvasOverlay && wrap > 0) {
            val scaledWrap = getWrap()
            view?.showCanvasOverlay(scaledWrap)
        } else {
            view?.hideCanvasOverlay()
        }
    }

    /**
     * Showing the book frame does not hide the plain frame layer, so both layers can be visible
     * together.
     */
    private fun handleBookFrameImage(productFrameImage: IProductImage) {
        if (drawFrameImage) {
            view?.showBookFrameImage()
            view?.setBookFrameImage(productFrameImage.url, null)
        }
    }

    /**
     * The plain frame hides the book frame. The null cast selects the setFrameImage overload that
     * takes an IBorder.
     */
    private fun handleFrameImage(productFrameImage: IProductImage) {
        if (drawFrameImage) {
            view?.showFrameImage()
            view?.hideBookFrameImage()
            view?.setFrameImage(productFrameImage.url, null as IBorder?)
        } else {
            view?.hideFrameImage()
        }
    }

    private fun handleFrameImage(productTemplateVariant: ProductTemplateVariant,
                                 productTemplatePage: ProductTemplatePage?,
                                 border: IBorder?) {
        // The page falls back to the variant's first page. The URL prefers the raster, then the
        // template's url, and otherwise an empty string is passed.
        val page = productTemplatePage ?: productTemplateVariant.pages?.firstOrNull()
        val frameImageUrl = page?.rasterUrl ?: page?.getProductTemplateTemplates()?.url ?: ""
        view?.showFrameImage()
        view?.setFrameImage(frameImageUrl, border)
    }

    /**
     * Always uses the variant's first page, even when the settings name another page.
     */
    private fun handleFrameImage(productTemplateVariant: ProductTemplateVariant, product: IProduct) {
        val page = productTemplateVariant.pages?.firstOrNull()
        val frameImageUrl = page?.rasterUrl ?: page?.getProductTemplateTemplates()?.url ?: ""
        view?.showFrameImage()
        view?.setFrameImage(frameImageUrl, product)
    }

    /**
     * Draws only the card border, with no frame image URL.
     */
    private fun handleFrameImage(border: IBorder?) {
        view?.showFrameImage()
        view?.setFrameImage(null, border)
    }

    private fun handleFrameImage(productTemplateVariant: ProductTemplateVariant,
                                 productTemplatePage: ProductTemplatePage?,
                                 imageRegion: ProductTemplateImageRegion) {
        view?.showFrameImage()
        // The URL is resolved the same way as in the border overload, but the view receives the
        // variant and the region, so it can place the frame around that region.
        val page = productTemplatePage ?: productTemplateVariant.pages?.firstOrNull()
        val frameImageUrl = page?.rasterUrl ?: page?.getProductTemplateTemplates()?.url ?: ""
        view?.setFrameImage(frameImageUrl, productTemplateVariant, imageRegion)
    }

    /**
     * Highlights are drawn only when the settings hold a template with a variant for this product;
     * a preset variant alone highlights nothing. A region is marked as selected when it equals the
     * stored selection.
     */
    private fun handleAreaHighlights(productTemplateRegions: List<ProductTemplateRegion>) {
        thumbnailViewSettings.productTemplate?.let { productTemplate ->
            val correctTemplateVariant = productTemplate.getVariantFromProduct(product) ?: return
            for (productTemplateRegion in productTemplateRegions) {
                view?.let {
                    val isRegionSelected = productTemplateRegion == thumbnailViewSettings.selectedTemplateRegion
                    val border = product.getProductMetaData()?.card?.border
                    it.highlightArea(productTemplateRegion, isRegionSelected, correctTemplateVariant, product, border)
                }
            }
        }
    }

    override fun handleFilter(imageRegionConfiguration: ImageRegionConfiguration?) {
        // The filter is cleared first, so a filter from an earlier bind is removed when neither
        // the region nor the product supplies one. The region's filter type takes priority over
        // the product's default.
        view?.setImageFilter(null)
        val filterType = imageRegionConfiguration?.getFilterType() ?: product.getDefaultFilter()
        if (filterType != null) {
            view?.setImageFilter(filterType)
        }
    }

    override fun handleText() {
        // Uses the same variant rule as bindView: the variant derived from the template first,
        // then the preset variant.
        handleText(
            getVariantFromProductAndTemplate(thumbnailViewSettings.productTemplate, product)
                ?: thumbnailViewSettings.productTemplateVariant
        )
    }

    override fun setSelectedRegion(region: ProductTemplateRegion) {
        // The selection is stored in the shared settings. The next bind reads it to choose the
        // frame and mark the highlighted region.
        thumbnailViewSettings.selectedTemplateRegion = region
    }

    /**
     * Regions are collected from the region configurations in list order, and configurations
     * without a region are skipped. The first region whose box contains the scaled point is
     * selected and returned. With a scale of 2.0, a tap at (50, 30) becomes (100, 60), which hits
     * a region at x 80, width 40, y 50, height 20, because its box spans 80–120 and 50–70.
     */
    override fun detectRegion(x: Int, y: Int, viewWidth: Int, viewHeight: Int): ProductTemplateRegion? {
        // Convert view coordinates into template coordinates
        val scale = getScale(null)

        val regions = ArrayList<ProductTemplateRegion>()
        val regionConfigurations = thumbnailViewSettings.regionConfigurations
        if (regionConfigurations != null) {
            for (configuration in regionConfigurations) {
                val region = configuration.productTemplateRegion
                if (region != null) {
                    regions.add(region)
                }
            }
        }

        val scaledX = x * scale
        val scaledY = y * scale
        for (region in regions) {
            // A missing coordinate or size counts as 0.0, so such a region can only match points
            // on its edge or corner.
            val rx = region.x ?: 0.0
            val rw = region.width ?: 0.0
            val x1 = rx
            val x2 = x1 + rw
            val ry = region.y ?: 0.0
            val rh = region.height ?: 0.0
            val y1 = ry
            val y2 = y1 + rh

            // The bounds are inclusive, so a point exactly on a region's edge matches it.
            if (!(scaledX >= x1 && scaledX <= x2)) {
                continue
            }

            if (!(scaledY >= y1 && scaledY <= y2)) {
                continue
            }

            // The selection is stored before the region is returned. When the method returns null,
            // the previous selection is kept.
            setSelectedRegion(region)
            return region
        }

        return null
    }

    override fun getSelectedRegion(): ProductTemplateRegion? {
        return thumbnailViewSettings.selectedTemplateRegion
    }

    /**
     * Gives product pixels per view pixel for the frame. For a 3000x2000 product in a 600x300
     * frame, the ratios are 600/3000 = 0.2 and 300/2000 = 0.15, so the scale is 1/0.15 ≈ 6.67.
     * Returns 0.0 when there is no view or frame size.
     */
    override fun getScale(variant: ProductTemplateVariant?): Double {
        var scale = 0.0

        view?.getFrameSize()?.let { productViewSize ->
            // The product's longer side lies along the frame's longer side, as the page is laid
            // out over the frame (a landscape design of a portrait product is measured landscape).
            val longSide = max(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0).toDouble()
            val shortSide = min(product.getPixelWidth(true) ?: 0, product.getPixelHeight(true) ?: 0).toDouble()
            val isLandscape = productViewSize.viewWidth >= productViewSize.viewHeight
            val widthChange = productViewSize.viewWidth / (if (isLandscape) longSide else shortSide)
            val heightChange = productViewSize.viewHeight / (if (isLandscape) shortSide else longSide)
            // Inverse of the smaller view-to-product ratio
            scale = 1 / minOf(widthChange, heightChange)
        }

        return scale
    }

    /**
     * Same inverse ratio, measured against the region's size instead of the product's. For a
     * 400x300 frame and an 800x900 region, the ratios are 0.5 and 0.333, so the scale is 3.0.
     */
    override fun getScale(variant: ProductTemplateVariant, productTemplateImageRegion: ProductTemplateImageRegion): Double {
        val productViewSize = view?.getFrameSize()
        val widthChange = (productViewSize?.viewWidth?.toDouble() ?: 0.0) / (productTemplateImageRegion.width ?: 0.0)
        val heightChange = (productViewSize?.viewHeight?.toDouble() ?: 0.0) / (productTemplateImageRegion.height ?: 0.0)
        // Inverse of the smaller view-to-region ratio
        return 1 / minOf(widthChange, heightChange)
    }

    private fun handleText(productTemplateVariant: ProductTemplateVariant?) {
        // Only the first text region of the first page is considered.
        val productTemplateTextRegion = productTemplateVariant
                ?.pages
                ?.firstOrNull()
                ?.productTemplateTextRegions
                ?.firstOrNull()

        if (productTemplateTextRegion == null) {
            view?.hideText()
        } else {
            view?.showText()
            // The text configuration must match both the variant key and the type. When none
            // matches, the text is shown without new content being set.
            val textRegionConfig = thumbnailViewSettings.regionConfigurations
                    ?.firstOrNull { regionConfig -> regionConfig.templateVariant?.key == productTemplateVariant?.key && regionConfig is TextRegionConfiguration } as? TextRegionConfiguration
            if (textRegionConfig != null) {
                view?.setText(textRegionConfig.currentSettings, productTemplateVariant)
            }
        }
    }

    /**
     * On success, builds a thumbnail matrix for the current photo view size and stores it on the
     * line item, together with the result's svg and the photo's orientation. On failure, the photo
     * is shown with no matrix.
     */
    private fun autoCrop(photo: Photo?) {
        var currentMatrix: FloatArray? = null

        val result = areaOfInterestDetector.autoCropAreaOfInterest(orderItem, thumbnailViewSettings.product)
        if (result.success) {
            val matrix = FloatArray(9)
            val scale = AreaOfInterestDetector.getScaleRatio(orderItem, product).toFloat()
            matrix[Matrix.MTRANS_X] = matrix[Matrix.MTRANS_X] * 1 / scale
            matrix[Matrix.MTRANS_Y] = matrix[Matrix.MTRANS_Y] * 1 / scale
            // Without a view size, the method returns before setDefaultImageDisplay, so nothing is
            // displayed by this call.
            val viewSize = view?.getPhotoViewSize() ?: return
            currentMatrix = FloatArray(9)
            AreaOfInterestDetector.generateMatrixForViewSize(result.matrix!!, orderItem, product, viewSize.viewWidth, viewSize.viewHeight)
                    .getValues(currentMatrix)
            val lineItem = getLineItem(orderItem, product)
            if (lineItem != null) {
                // Storing the matrix and marking a PhotoFirstLineItem as not cropped out sends
                // later binds to the matrix branch of handlePhotoDisplay, and no new detection
                // runs.
                lineItem.setAutoCropThumbnailMatrix(currentMatrix)
                if (lineItem is PhotoFirstLineItem) {
                    lineItem.isAreasOfInterestCroppedOut = false
                }
                lineItem.svg = result.svg
                val imageSizeCalculator = ImageSizeCalculator()
                lineItem.isVertical = imageSizeCalculator.isPortrait(photo)
            }
        }
        setDefaultImageDisplay(photo, currentMatrix, false)
    }

    /**
     * Uses the full photo uri. When there is no photo, the add-photos button is shown instead.
     */
    private fun setDefaultImageDisplay(photo: Photo?, imageMatrix: FloatArray?, fixedImage: Boolean) {
        if (photo != null) {
            view?.setMainImage(photo.uri.toString(), imageMatrix, fixedImage)
        } else {
            view?.showAddPhotosButton()
        }
    }

    private fun setDefaultImageDisplay(photo: Photo?, imageRegionConfiguration: ImageRegionConfiguration) {
        if (photo != null) {
            // Prefers the thumbnail uri and passes the photo's dimensions, so the view can apply
            // the region configuration to the image.
            view?.setMainImage(
                    photo.width,
                    photo.height,
                    photo.thumbnailUri?.toString() ?: photo.uri.toString(),
                    imageRegionConfiguration
            )
        } else {
            view?.showAddPhotosButton()
        }
    }

    private fun getLineItem(orderItem: V2OrderItem, product: IProduct): V2LineItem? {
        // Returns the first line item for this product, or null when there are no line items or
        // none match.
        return orderItem.lineItems?.firstOrNull { lineItem -> lineItem.product == product }
    }

    private fun isFramedImage(): Boolean {
        return thumbnailViewSettings.productImageFrame != null
    }

    private fun hasProductTemplateDesign(): Boolean {
        return thumbnailViewSettings.productTemplate != null || thumbnailViewSettings.productTemplateVariant != null
    }

    private fun hasBorder(): Boolean {
        // Reads the settings' product, not the product passed to setUpView.
        return thumbnailViewSettings.product.productMetaData?.card?.border != null
    }

    /**
     * An orientation override takes priority. Next come the page dimensions, where a missing value
     * counts as 0 and a square page is landscape. Last comes the stored photo or the order item's
     * photo for the product.
     */
    private fun isPortrait(selectedProduct: IProduct, page: ProductTemplatePage?): Boolean {
        val orientation = selectedProduct.getProductMetaData()?.orientationOverride
        return when {
            orientation == ProductMetaData.OrientationOverride.PORTRAIT -> true
            orientation == ProductMetaData.OrientationOverride.LANDSCAPE -> false
            page != null -> (page.width ?: 0L) < (page.height ?: 0L)
            else -> {
                val selectedPhoto = photo ?: orderItem.getPhoto(selectedProduct)
                ImageSizeCalculator().isPortrait(selectedPhoto)
            }
        }
    }
}
