/*
 * Renders one product thumbnail from stacked views (photo, frame, book frame, text, selection
 * layer and canvas overlay) and implements the view side of the thumbnail presenter contract.
 * setUpView builds a fresh Presenter and an IO coroutine scope, then hands control to the
 * presenter. The presenter calls back into the setPhotoViewSize, setMainImage, setFrameImage and
 * text methods to size and fill the views. Sizing turns product, frame-window and template-region
 * measurements into ConstraintLayout dimension ratios and margins, and waits for a layout pass
 * when the reference view is not measured yet. Image loads are posted to their view, cancel any
 * earlier Coil request on it and run in the scope, which unbind cancels. Touch handling switches
 * between region selection, crop manipulation and plain clicks, and all of them lead back to the
 * presenter.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.withTranslation
import androidx.core.view.updateLayoutParams

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.ViewSizeResolver
import coil3.util.CoilUtils

import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.base.IWindow
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ViewThumbnailDisplayBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.AreaOfInterestDetector
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.ui.cropingsupport.CanvasOverlayView
import com.zenvatia.printicularandroid.ui.cropingsupport.ImageViewManipulationListener
import com.zenvatia.printicularandroid.ui.cropingsupport.toBitmap
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.ThumbnailViewContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize
import com.zenvatia.printicularandroid.ui.thumbnailfragment.presenter.Presenter
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * @param binding The ViewThumbnailDisplayBinding that holds this thumbnail's views
 */
class ThumbnailViewHolder(
    binding: ViewThumbnailDisplayBinding,
    var selectionListener: DesignActionListeners.SelectionListener? = null,
    private val drawFrameImage: Boolean = true
) : ThumbnailViewContract.View {

    /**
     * Created by initPresenter, so any method that reaches the presenter needs setUpView or
     * initPresenter to have run first; before that the lateinit access throws.
     */
    internal lateinit var presenter: ThumbnailViewContract.Presenter
    /**
     * Set only by enableCropping. Until then the rotate, flip and reset methods do nothing.
     */
    internal var imageViewManipulationListener: ImageViewManipulationListener? = null
    /**
     * Built by initScope on the IO dispatcher with a SupervisorJob, so one failed load does not
     * cancel its siblings. After unbind cancels it, new launches do not run until setUpView
     * creates a fresh scope.
     */
    private lateinit var scope: CoroutineScope

    private val layout: ConstraintLayout = binding.root
    private val shadowView: View = binding.backgroundShadow
    internal val photoImageView: ImageView = binding.ivPhoto
    internal val bookFrameImageView: ImageView = binding.ivBookFrame
    internal val frameImageView: ImageView = binding.ivFrame
    internal val textImageView: ImageView = binding.ivText
    private val clAddPhoto: ConstraintLayout = binding.clAddPhoto
    private val canvasOverlayView: CanvasOverlayView = binding.canvasOverlay
    private val previewIcon: TextView = binding.textViewPreview
    private val cropIcon: TextView = binding.textViewCrop
    private val warningView: TextView = binding.warningTextView
    /**
     * Layer above the frame that draws selection rectangles and, once enableSelectionListener
     * runs, takes taps for region detection.
     */
    private val selectionListenerView: SelectionListenerView = binding.selectionView
    internal val progressBar: ProgressBar = binding.flProgressBar.progressBar
    /**
     * Callback supplied through setUpView and kept for the load paths to run once loading ends.
     */
    internal var doOnLoadFinished: (() -> Unit)? = null

    /**
     * The low-resolution warning and auto-crop flags are read from the layout context only here,
     * so a changed setting takes effect on the next setUpView.
     */
    fun initPresenter() {
        presenter = Presenter(
            resolutionCheckEnabled = FirebaseSettings.isLowResWarningEnabled(layout.context),
            areaOfInterestDetector = AreaOfInterestDetector(layout.context),
            autoCropEnabled = FirebaseSettings.isAutoCropEnabled(layout.context),
            drawFrameImage = drawFrameImage
        )
    }

    fun initScope() {
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    override fun setUpView(
        settings: ThumbnailViewSettings,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?,
        doOnLoadFinished: (() -> Unit)?
    ) {
        // Presenter and scope are rebuilt on every call, so a reused holder starts clean. Both
        // must exist before presenter.setUpView, which calls straight back into this view and may
        // start loads in the scope.
        initPresenter()
        initScope()
        this.doOnLoadFinished = doOnLoadFinished
        presenter.setUpView(this, settings, orderItem, product, photo)
    }

    override fun updateText(textRegionConfiguration: TextRegionConfiguration) {
        presenter.updateText(textRegionConfiguration)
    }

    /**
     * Gives the frame view the frame's aspect ratio and the photo view its window's ratio, then
     * insets the photo to the window by scaling frame units into pixels. Example: a 1000x800 frame
     * shown at 500x400 gives a scale of 0.5. A window at x 100, y 100, sized 600x500, then gives
     * margins of left 50, top 50, right (1000-100-600)*0.5 = 150 and bottom (800-100-500)*0.5 =
     * 100.
     */
    override fun setPhotoViewSize(frame: IProductImageFrame) {
        val thumbnailData = "${frame.width}:${frame.height}"
        val photoDetailData =
            "${frame.window?.width}:${frame.window?.height}"
        val constraint = ConstraintSet()
        constraint.clone(layout)
        constraint.setDimensionRatio(frameImageView.id, thumbnailData)
        constraint.setDimensionRatio(photoImageView.id, photoDetailData)
        constraint.applyTo(layout)
        // Margins need the frame's measured size. If the frame is not laid out yet, or a layout is
        // pending, the same computation runs from a one-shot layout listener instead.
        if (frameImageView.isLaidOut && !frameImageView.isLayoutRequested) {
            val scaleFactorX = frameImageView.measuredWidth / (frame.width?.toDouble() ?: 0.0)
            val scaleFactorY = frameImageView.measuredHeight / (frame.height?.toDouble() ?: 0.0)

            // With no window, only the ratios are applied and the photo keeps its current margins.
            val window = frame.window ?: return

            val start = (window.x ?: 0.0) * scaleFactorX
            val top = (window.y ?: 0.0) * scaleFactorY
            val end = ((frame.width ?: 0) - (window.x ?: 0.0) - (window.width ?: 0.0)) * scaleFactorX
            val bottom = ((frame.height ?: 0) - (window.y ?: 0.0) - (window.height ?: 0.0)) * scaleFactorY

            val layoutParams = (photoImageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftMargin = start.toInt()
                topMargin = top.toInt()
                rightMargin = end.toInt()
                bottomMargin = bottom.toInt()
            }

            photoImageView.layoutParams = layoutParams
        } else {
            frameImageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removed first so the computation runs once, on the first layout after
                    // registration.
                    v?.removeOnLayoutChangeListener(this)
                    val scaleFactorX = frameImageView.measuredWidth / (frame.width?.toDouble() ?: 0.0)
                    val scaleFactorY = frameImageView.measuredHeight / (frame.height?.toDouble() ?: 0.0)

                    val window = frame.window ?: return

                    val start = (window.x ?: 0.0) * scaleFactorX
                    val top = (window.y ?: 0.0) * scaleFactorY
                    val end = ((frame.width ?: 0) - (window.x ?: 0.0) - (window.width ?: 0.0)) * scaleFactorX
                    val bottom = ((frame.height ?: 0) - (window.y ?: 0.0) - (window.height
                        ?: 0.0)) * scaleFactorY

                    val layoutParams = (photoImageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                        leftMargin = start.toInt()
                        topMargin = top.toInt()
                        rightMargin = end.toInt()
                        bottomMargin = bottom.toInt()
                    }

                    photoImageView.layoutParams = layoutParams
                }
            })
        }
    }

    /**
     * Photo-book variant. The book frame takes the frame's ratio and the frame view is inset to
     * the window as in the single-frame overload. The photo view is then placed inside that window
     * from the cover's display area and the page's first image region.
     */
    override fun setPhotoViewSize(
        frame: IProductImageFrame,
        product: IProduct,
        variantPage: ProductTemplatePage?
    ) {
        val thumbnailData = "${frame.width}:${frame.height}"
        val constraint = ConstraintSet()
        constraint.clone(layout)
        constraint.setDimensionRatio(bookFrameImageView.id, thumbnailData)
        constraint.applyTo(layout)

        if (bookFrameImageView.isLaidOut && !bookFrameImageView.isLayoutRequested) {
            val scaleFactorX = bookFrameImageView.measuredWidth / (frame.width?.toDouble() ?: 0.0)
            val scaleFactorY = bookFrameImageView.measuredHeight / (frame.height?.toDouble() ?: 0.0)

            val window = frame.window ?: return
            val start = (window.x ?: 0.0) * scaleFactorX
            val top = (window.y ?: 0.0) * scaleFactorY
            val end = (((frame.width ?: 0) - (window.x ?: 0.0) - (window.width ?: 0.0)) * scaleFactorX)
            val bottom = (((frame.height ?: 0) - (window.y ?: 0.0) - (window.height ?: 0.0)) * scaleFactorY)
            val detailData = "${frame.window?.width}:${frame.window?.height}"

            (frameImageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                dimensionRatio = detailData
                leftMargin = start.toInt()
                topMargin = top.toInt()
                rightMargin = end.toInt()
                bottomMargin = bottom.toInt()
                frameImageView.layoutParams = this
            }

            val photoBookMetaData = product.productMetaData?.photoBookMetaData
            val cover = photoBookMetaData?.cover
            val displayInformation = cover?.displayInformation
            val width = displayInformation?.width ?: 0.0
            val height = displayInformation?.height ?: 0.0
            val x = displayInformation?.x ?: 0.0
            val y = displayInformation?.y ?: 0.0

            // Window size in pixels; dividing it by the cover's display size converts cover units
            // to pixels. Example: a 600 px window over a cover 300 units wide gives imageScaleX 2.
            // An image region at x 50 on a cover at x 20 then starts (50-20)*2 = 60 px in, and a
            // region 200 wide ends 600-(50+200-20)*2 = 140 px short of the right edge.
            val frameWidth = (frame.window?.width ?: 0.0) * scaleFactorX
            val frameHeight = (frame.window?.height ?: 0.0) * scaleFactorY
            val imageScaleX = frameWidth / width
            val imageScaleY = frameHeight / height
            // Only the page's first image region positions the photo; when there is none, the
            // photo view's layout is left unchanged.
            val imageRegion = variantPage?.productTemplateImageRegions?.firstOrNull()
            if(imageRegion != null) {
                val imageRegionX = imageRegion.x ?: 0.0
                val imageRegionY = imageRegion.y ?: 0.0

                val newStart = (imageRegionX - x) * imageScaleX
                val newTop = (imageRegionY - y) * imageScaleY
                val newEnd = frameWidth - (imageRegionX + (imageRegion.width ?: 0.0) - x) * imageScaleX
                val newBottom = frameHeight - (imageRegionY + (imageRegion.height ?: 0.0) - y) * imageScaleY
                val widthData = "${imageRegion.width}:${imageRegion.height}"
                photoImageView.updateLayoutParams {
                    (photoImageView.layoutParams as? ConstraintLayout.LayoutParams).apply {
                        this?.dimensionRatio = widthData
                        this?.leftMargin = newStart.toInt()
                        this?.topMargin = newTop.toInt()
                        this?.rightMargin = newEnd.toInt()
                        this?.bottomMargin = newBottom.toInt()
                    }
                }
            }
        } else {
            // Deferred form of the branch above, run once after the book frame's next layout.
            bookFrameImageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v?.removeOnLayoutChangeListener(this)
                    val scaleFactorX = bookFrameImageView.measuredWidth / (frame.width?.toDouble() ?: 0.0)
                    val scaleFactorY = bookFrameImageView.measuredHeight / (frame.height?.toDouble() ?: 0.0)

                    val window = frame.window ?: return
                    val start = (window.x ?: 0.0) * scaleFactorX
                    val top = (window.y ?: 0.0) * scaleFactorY
                    val end =
                        ((frame.width ?: 0) - (window.x ?: 0.0) - (window.width ?: 0.0)) * scaleFactorX
                    val bottom = (((frame.height
                        ?: 0) - (window.y ?: 0.0) - (window.height ?: 0.0))) * scaleFactorY
                    val detailData = "${frame.window?.width}:${frame.window?.height}"

                    (frameImageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                        dimensionRatio = detailData
                        leftMargin = start.toInt()
                        topMargin = top.toInt()
                        rightMargin = end.toInt()
                        bottomMargin = bottom.toInt()
                        frameImageView.layoutParams = this
                    }

                    val photoBookMetaData = product.productMetaData?.photoBookMetaData
                    val cover = photoBookMetaData?.cover
                    val displayInformation = cover?.displayInformation
                    val width = displayInformation?.width ?: 0.0
                    val height = displayInformation?.height ?: 0.0
                    val x = displayInformation?.x ?: 0.0
                    val y = displayInformation?.y ?: 0.0

                    val frameWidth = (frame.window?.width ?: 0.0) * scaleFactorX
                    val frameHeight = (frame.window?.height ?: 0.0) * scaleFactorY
                    val imageScaleX = frameWidth / width
                    val imageScaleY = frameHeight / height
                    val imageRegion = variantPage?.productTemplateImageRegions?.firstOrNull()
                    if(imageRegion != null) {
                        val imageRegionX = imageRegion.x ?: 0.0
                        val imageRegionY = imageRegion.y ?: 0.0

                        val newStart = (imageRegionX - x) * imageScaleX
                        val newTop = (imageRegionY - y) * imageScaleY
                        val newEnd = frameWidth - (imageRegionX + (imageRegion.width ?: 0.0) - x) * imageScaleX
                        val newBottom = frameHeight - (imageRegionY + (imageRegion.height ?: 0.0) - y) * imageScaleY
                        val widthData = "${imageRegion.width}:${imageRegion.height}"
                        photoImageView.updateLayoutParams {
                            (photoImageView.layoutParams as? ConstraintLayout.LayoutParams).apply {
                                this?.dimensionRatio = widthData
                                this?.leftMargin = newStart.toInt()
                                this?.topMargin = newTop.toInt()
                                this?.rightMargin = newEnd.toInt()
                                this?.bottomMargin = newBottom.toInt()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Applies the window's ratio to both views and leaves all margins untouched.
     */
    override fun setPhotoViewSize(window: IWindow) {
        val thumbnailData = "${window.width}:${window.height}"
        val photoDetailData = "${window.width}:${window.height}"
        val constraint = ConstraintSet()
        constraint.clone(layout)
        constraint.setDimensionRatio(frameImageView.id, thumbnailData)
        constraint.setDimensionRatio(photoImageView.id, photoDetailData)
        constraint.applyTo(layout)
    }

    /**
     * Orientation decides which product side becomes the width. Example: a product of 1800x1200
     * pixels gives "1200:1800" for a portrait photo and "1800:1200" otherwise. The same ratio goes
     * to the frame and the photo, and the photo's margins are zeroed so it fills the frame.
     */
    override fun setPhotoViewSize(product: IProduct, isPhotoPortrait: Boolean, useWraps: Boolean) {
        val ratioWidth = if (isPhotoPortrait) {
            min(product.getPixelWidth(useWraps) ?: 0, product.getPixelHeight(useWraps) ?: 0)
        } else {
            max(product.getPixelWidth(useWraps) ?: 0, product.getPixelHeight(useWraps) ?: 0)
        }

        val ratioHeight = if (isPhotoPortrait) {
            max(product.getPixelWidth(useWraps) ?: 0, product.getPixelHeight(useWraps) ?: 0)
        } else {
            min(product.getPixelWidth(useWraps) ?: 0, product.getPixelHeight(useWraps) ?: 0)
        }

        val newDimension = "$ratioWidth:$ratioHeight"
        frameImageView.updateLayoutParams {
            (frameImageView.layoutParams as? ConstraintLayout.LayoutParams).apply {
                this?.dimensionRatio = newDimension
            }
        }

        photoImageView.updateLayoutParams {
            (photoImageView.layoutParams as? ConstraintLayout.LayoutParams).apply {
                this?.dimensionRatio = newDimension
                this?.leftMargin = 0
                this?.topMargin = 0
                this?.rightMargin = 0
                this?.bottomMargin = 0
            }
        }
    }

    /**
     * Dimensions come from the border first, then the template page, then the product's pixel size
     * with wraps, and finally 0. Only the frame ratio is set here. The rest of the sizing is left
     * to a PhotoViewSizeLayoutListener, which gets these dimensions, the border size and this
     * holder.
     */
    override fun setPhotoViewSize(
        product: IProduct,
        isPhotoPortrait: Boolean,
        border: IBorder?,
        variantPage: ProductTemplatePage?
    ) {
        val productWidth = border?.width ?: variantPage?.width?.toInt() ?: product.getPixelWidth(true) ?: 0
        val productHeight = border?.height ?: variantPage?.height?.toInt() ?: product.getPixelHeight(true) ?: 0

        val newDimension = "$productWidth:$productHeight"
        frameImageView.updateLayoutParams {
            (frameImageView.layoutParams as? ConstraintLayout.LayoutParams).apply {
                this?.dimensionRatio = newDimension
            }
        }

        frameImageView.addOnLayoutChangeListener(
            PhotoViewSizeLayoutListener (
                productWidth,
                productHeight,
                product,
                variantPage,
                border?.size ?: 0,
                this
            )
        )
    }

    /**
     * Computes the aspect ratio of the visible part of one image region and applies it to both the
     * frame and photo views. The template size comes from the page, else from the border.
     * Orientation swaps which side is treated as the width, and both sides are cut to whole
     * numbers.
     */
    override fun setPhotoViewSize(
        isPhotoPortrait: Boolean,
        page: ProductTemplatePage?,
        productTemplateImageRegion: ProductTemplateImageRegion,
        product: IProduct,
        border: IBorder?
    ) {
        val templateWidth = page?.width?.toDouble() ?: border?.width?.toDouble() ?: 0.0
        val templateHeight = page?.height?.toDouble() ?: border?.height?.toDouble() ?: 0.0

        // Orientation picks which side becomes the width; both sides are truncated to whole pixels
        val productWidth = (
            if (isPhotoPortrait) {
                min(templateWidth, templateHeight)
            } else {
                max(templateWidth, templateHeight)
            }
        ).toInt().toDouble()

        val productHeight = (
            if (isPhotoPortrait) {
                max(templateWidth, templateHeight)
            } else {
                min(templateWidth, templateHeight)
            }
        ).toInt().toDouble()

        // Page-to-product scale; with no page, both terms are 1. Example: a 1000x1500 page in
        // landscape becomes 1500x1000, giving max(1500/1000, 1000/1500) = 1.5.
        var scaleFactor = maxOf(
            productWidth / (page?.width?.toDouble() ?: productWidth),
            productHeight / (page?.height?.toDouble() ?: productHeight)
        )

        var xOffset = 0.0
        var yOffset = 0.0

        // A border enlarges the scale until the border covers the product area. The offsets centre
        // the scaled border on the template and measure how far it overhangs each side.
        border?.let {
            scaleFactor *= max(
                productWidth / it.width,
                productHeight / it.height
            )
            xOffset = (scaleFactor * it.width - templateWidth) / 2
            yOffset = (scaleFactor * it.height - templateHeight) / 2
        }

        val regionWidth = productTemplateImageRegion.width ?: 0.0
        val regionHeight = productTemplateImageRegion.height ?: 0.0
        val regionX = productTemplateImageRegion.x ?: 0.0
        val regionY = productTemplateImageRegion.y ?: 0.0

        var newWidth = regionWidth * scaleFactor
        var newHeight = regionHeight * scaleFactor

        // Each of the four checks trims whatever part of the region lies outside the product area.
        // Example: no page, border 1200x800, landscape, so the scale is 1 and both offsets are 0.
        // A region at x -50 that is 600 wide loses 50 on the left, leaving a width of 550, and its
        // right edge at 550 stays within 1200.
        if (regionX < xOffset) {
            newWidth -= (xOffset - regionX)
        }

        if ((regionX + regionWidth) * scaleFactor - xOffset > productWidth) {
            newWidth -= ((regionX + regionWidth) * scaleFactor - xOffset - productWidth)
        }

        if (regionY < yOffset) {
            newHeight -= (yOffset - regionY)
        }

        if ((regionY + regionHeight) * scaleFactor - yOffset > productHeight) {
            newHeight -= ((regionY + regionHeight) * scaleFactor - yOffset - productHeight)
        }

        // The ratio keeps the fractional doubles, for instance "550.0:800.0".
        val thumbnailData = "$newWidth:$newHeight"
        val constraint = ConstraintSet()
        constraint.clone(layout)
        constraint.setDimensionRatio(frameImageView.id, thumbnailData)
        constraint.setDimensionRatio(photoImageView.id, thumbnailData)
        constraint.applyTo(layout)
    }



    /**
     * INVISIBLE rather than GONE keeps the photo view's space in the layout while the add-photo
     * button shows.
     */
    override fun showAddPhotosButton() {
        clAddPhoto.visibility = VISIBLE
        photoImageView.visibility = INVISIBLE
    }

    /**
     * Fixed items are centre-cropped. Other items use MATRIX scaling so an auto-crop or user
     * transform can drive the image matrix.
     */
    override fun setMainImage(resource: String, autoCropMatrix: FloatArray?, isFixedItem: Boolean) {
        clAddPhoto.visibility = GONE
        photoImageView.scaleType = if (isFixedItem) {
            ImageView.ScaleType.CENTER_CROP
        } else {
            ImageView.ScaleType.MATRIX
        }

        loadImage(
            resource = resource,
            isFixedItem = isFixedItem,
            autoCropMatrix = autoCropMatrix,
        )
    }

    private fun loadImage(
        resource: String,
        isFixedItem: Boolean,
        autoCropMatrix: FloatArray?
    ) {
        photoImageView.visibility = VISIBLE
        progressBar.visibility = VISIBLE

        // Posting defers the work to a later turn of the UI thread, after pending layout.
        // Disposing first cancels any earlier Coil request on the view, so an older, slower load
        // cannot replace this one.
        photoImageView.post {
            CoilUtils.dispose(photoImageView)
            scope.launch {
                loadImageAsync(
                    resource = resource,
                    isFixedItem = isFixedItem,
                    cropMatrix = autoCropMatrix
                )
            }
        }
    }

    /**
     * Template form of setMainImage: scaling is always MATRIX, and the photo size and region
     * configuration go on to loadMainImage.
     */
    override fun setMainImage(
        photoWidth: Int,
        photoHeight: Int,
        resource: String,
        imageRegionConfiguration: ImageRegionConfiguration
    ) {
        clAddPhoto.visibility = GONE
        progressBar.visibility = VISIBLE
        photoImageView.visibility = VISIBLE
        photoImageView.scaleType = ImageView.ScaleType.MATRIX

        photoImageView.post {
            CoilUtils.dispose(photoImageView)
            scope.launch {
                loadMainImage(
                    url = resource,
                    imageRegionConfiguration = imageRegionConfiguration,
                    photoWidth = photoWidth,
                    photoHeight = photoHeight
                )
            }
        }
    }

    /**
     * With no URL but a border, a plain white border bitmap is drawn at the view's size and
     * nothing is loaded. Otherwise Coil decodes the image at the view's size with hardware bitmaps
     * disabled. A software bitmap is what a Canvas draw or pixel read needs. The result goes to a
     * BookFrameImageTarget together with the border.
     */
    override fun setBookFrameImage(resource: String?, border: IBorder?) {
        bookFrameImageView.visibility = VISIBLE
        bookFrameImageView.scaleType = ImageView.ScaleType.CENTER_CROP

        bookFrameImageView.post {
            if (resource == null && border != null) {
                bookFrameImageView.setImageBitmap(drawBorderOnImage(null, border))
                return@post
            } else {
                CoilUtils.dispose(bookFrameImageView)
                val request = ImageRequest.Builder(bookFrameImageView.context)
                    .data(resource)
                    .allowHardware(false)
                    .size(ViewSizeResolver(bookFrameImageView))
                    .target (
                        BookFrameImageTarget(
                            holder = this,
                            border = border,
                            view = bookFrameImageView
                        )
                    )
                    .build()

                SingletonImageLoader.get(bookFrameImageView.context).enqueue(request)
            }
        }
    }

    /**
     * A null URL is passed on as an empty string; the frame uses MATRIX scaling.
     */
    override fun setFrameImage(resource: String?, product: IProduct) {
        frameImageView.visibility = VISIBLE
        frameImageView.scaleType = ImageView.ScaleType.MATRIX

        frameImageView.post {
            CoilUtils.dispose(frameImageView)
            scope.launch {
                setFrameImageAsync(
                    resource = resource.orEmpty(),
                    product = product,
                )
            }
        }
    }

    /**
     * Same flow as setBookFrameImage, applied to the frame view with a FrameImageBorderTarget.
     */
    override fun setFrameImage(resource: String?, border: IBorder?) {
        frameImageView.visibility = VISIBLE
        frameImageView.scaleType = ImageView.ScaleType.CENTER_CROP

        frameImageView.post {
            if (resource == null && border != null) {
                frameImageView.setImageBitmap(drawBorderOnImage(null, border))
                return@post
            } else {
                CoilUtils.dispose(frameImageView)
                val request = ImageRequest.Builder(frameImageView.context)
                    .data(resource)
                    .allowHardware(false)
                    .size(ViewSizeResolver(frameImageView))
                    .target (
                        FrameImageBorderTarget(
                            holder = this,
                            border = border,
                            view = frameImageView
                        )
                    )
                    .build()

                SingletonImageLoader.get(frameImageView.context).enqueue(request)
            }
        }
    }

    /**
     * Builds a bitmap with the border's aspect ratio. The scale is the larger of (drawable or view
     * width / border width) and (drawable or view height / border height). The drawable, if any,
     * is drawn inside, then white strips the scaled border size are painted along all four edges.
     * Example without a drawable: a 600x400 view and a 1200x800 border of size 30 give a ratio of
     * 0.5, a 600x400 bitmap and 15 px strips.
     */
    internal fun drawBorderOnImage(resource: Drawable?, border: IBorder): Bitmap {
        val photoWidth = border.width
        val photoHeight = border.height

        var ratio = maxOf(
            (resource?.bounds?.width()?.toDouble() ?: frameImageView.width.toDouble()) / photoWidth.toDouble(),
            (resource?.bounds?.height()?.toDouble() ?: frameImageView.height.toDouble()) / photoHeight.toDouble()
        )

        val scaledWidth = (photoWidth.toDouble() * ratio)
        val scaledHeight = (photoHeight.toDouble() * ratio)
        val borderWidth = border.size.toDouble() * ratio

        val matrix = Matrix()
        // The drawable is scaled by the larger inner-to-outer proportion and centred in the inset.
        // Example: a 600x400 bitmap with a 15 px border leaves 570x370, the proportions are 0.95
        // and 0.925, so 0.95 is applied to the drawable's bounds.
        resource?.let {
            val photoWidthWithoutBorder = scaledWidth - 2 * borderWidth
            val photoHeightWithoutBorder = scaledHeight - 2 * borderWidth

            ratio =
                maxOf(
                    photoWidthWithoutBorder / scaledWidth,
                    photoHeightWithoutBorder / scaledHeight
                )

            val left = borderWidth + (photoWidthWithoutBorder - ratio * it.bounds.width()) / 2
            val top = borderWidth + (photoHeightWithoutBorder - ratio * it.bounds.height()) / 2

            matrix.postScale(ratio.toFloat(), ratio.toFloat())
            matrix.postTranslate(left.toFloat(), top.toFloat())
        }

        // createBitmap rejects a zero side, so a 1x1 bitmap is returned instead. This happens, for
        // instance, when there is no drawable and the view still measures 0.
        if (scaledWidth == 0.0 || scaledHeight == 0.0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val photoBitmap = Bitmap.createBitmap(
            scaledWidth.toInt(),
            scaledHeight.toInt(),
            Bitmap.Config.ARGB_8888
        )

        val toRender = Canvas(photoBitmap)
        resource?.let {
            Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                isDither = true
                toRender.drawBitmap(it.toBitmap(), matrix, this)
            }
        }

        val whitePixelBitmap = Bitmap.createBitmap(
            1,
            1,
            Bitmap.Config.ARGB_8888
        )
        whitePixelBitmap.setPixel(0, 0, Color.WHITE)
        // When the scaled border has no positive width, no strips are drawn. The bitmap then holds
        // only the drawable, or stays transparent.
        if(scaledWidth <= 0.0 || scaledHeight <= 0.0 || borderWidth <= 0.0) {
            return photoBitmap
        }


        // A single white pixel stretched without filtering gives solid strips. The horizontal
        // strip spans the full width and the vertical one the full height, so the corners are
        // painted twice.
        val horizontalBitmap = Bitmap.createScaledBitmap(
            whitePixelBitmap,
            scaledWidth.toInt(),
            borderWidth.toInt(),
            false
        )

        val verticalBitmap = Bitmap.createScaledBitmap(
            whitePixelBitmap,
            borderWidth.toInt(),
            scaledHeight.toInt(),
            false
        )

        toRender.drawBitmap(horizontalBitmap, 0f, 0f, null)

        toRender.drawBitmap(
            horizontalBitmap,
            0f, (scaledHeight - borderWidth).toFloat(), null
        )

        toRender.drawBitmap(verticalBitmap, 0f, 0f, null)

        toRender.drawBitmap(
            verticalBitmap,
            (scaledWidth - borderWidth).toFloat(), 0f, null
        )

        return photoBitmap
    }

    /**
     * Frame for a template variant: MATRIX scaling, loaded through loadFrameImage with the variant
     * and the image region.
     */
    override fun setFrameImage(resource: String, variant: ProductTemplateVariant, imageRegion: ProductTemplateImageRegion) {
        frameImageView.visibility = VISIBLE
        frameImageView.scaleType = ImageView.ScaleType.MATRIX

        frameImageView.post {
            CoilUtils.dispose(frameImageView)
            scope.launch {
                loadFrameImage(
                    url = resource,
                    variant = variant,
                    imageRegion = imageRegion
                )
            }
        }
    }

    /**
     * Text regions highlight the text view; every other region highlights the photo view. The
     * rectangle is measured relative to the frame view and taken 100 ms later, so it reflects
     * positions after pending layout.
     */
    override fun highlightArea(
        region: ProductTemplateRegion,
        selected: Boolean,
        variant: ProductTemplateVariant,
        product: IProduct,
        border: IBorder?
    ) {
        val imageView = if (region is ProductTemplateTextRegion) {
            textImageView
        } else {
            photoImageView
        }
        frameImageView.postDelayed(
            {
                val left = imageView.x - frameImageView.x
                val top = imageView.y - frameImageView.y
                val right = left + imageView.width
                val bottom = top + imageView.height
                // View x and y include any translation, so the rectangle follows moved views.
                selectionListenerView.addRect(RectF(left, top, right, bottom), selected)
            },
            100
        )
    }

    override fun clearSelectedRegion() {
        selectionListenerView.resetView()
    }

    /**
     * Draws the text into a bitmap the size of the text view and shows that bitmap as an image.
     * The work is posted so the view has its size; if either side is 0, nothing is rendered.
     */
    override fun setText(
        textRegionSettings: TextRegionSettings,
        variant: ProductTemplateVariant
    ) {
        textImageView.post {
            val imageViewWidth = textImageView.width
            val imageViewHeight = textImageView.height

            if(imageViewWidth != 0 && imageViewHeight != 0) {
                val bitmap =
                    Bitmap.createBitmap(imageViewWidth, imageViewHeight, Bitmap.Config.ARGB_8888)

                val canvas = Canvas(bitmap)

                val staticLayout = getStaticLayout(
                    imageViewWidth,
                    textRegionSettings.text,
                    textRegionSettings.font?.localPath,
                    presenter.getScale(variant),
                    textRegionSettings.textSize,
                    textRegionSettings.alignment,
                    textRegionSettings.color
                )

                // Text taller than 90% of the view is not drawn, and the previous bitmap stays.
                // determineIfTextWouldBreachBounds runs the same test, so text can be checked
                // before it is set.
                if (staticLayout.height > (textImageView.height) * HEIGHT_THRESHOLD) {
                    return@post
                }

                // Centres the text vertically using integer division. Example: a view 200 tall and
                // a layout 80 tall give an offset of 60.
                canvas.withTranslation(x = 0F, y = ((imageViewHeight - staticLayout.height) / 2).toFloat()) {
                    staticLayout.draw(this)
                }

                textImageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Reads the current view size without posting, so the answer only makes sense once the text
     * view has been laid out.
     */
    override fun determineIfTextWouldBreachBounds(
        textRegionSettings: TextRegionSettings,
        variant: ProductTemplateVariant
    ): Boolean {
        val imageViewWidth = textImageView.width

        val staticLayout = getStaticLayout(
            imageViewWidth,
            textRegionSettings.text,
            textRegionSettings.font?.localPath,
            presenter.getScale(variant),
            textRegionSettings.textSize,
            textRegionSettings.alignment,
            textRegionSettings.color
        )

        return staticLayout.height > (textImageView.height * HEIGHT_THRESHOLD)
    }


    /**
     * If the font file fails to load, the stack trace is printed and the default typeface is kept.
     * The text size is divided by the presenter's scale for the variant, so 48 at scale 2.0
     * becomes 24 px. The colour falls back to black when no colour or hex is given.
     */
    private fun getStaticLayout(
        width: Int,
        text: String,
        fontPath: String?,
        scale: Double,
        textSize: Int,
        textAlignment: TextAlignment,
        textColor: IColor?
    ): StaticLayout {
        val textPaint = TextPaint()
        if (fontPath != null) {
            try {
                textPaint.typeface = Typeface.createFromFile(fontPath)
            } catch (exc: RuntimeException) {
                exc.printStackTrace()
            }
        }
        textPaint.isAntiAlias = true

        textPaint.textSize = (textSize / scale).toFloat()

        val alignment = when (textAlignment) {
            TextAlignment.CENTER -> Layout.Alignment.ALIGN_CENTER
            // ALIGN_OPPOSITE is the trailing side, which is the right edge for left-to-right text.
            TextAlignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            TextAlignment.LEFT -> Layout.Alignment.ALIGN_NORMAL
        }

        textPaint.color = textColor?.hex?.let { Color.parseColor(it) } ?: Color.BLACK
        return StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width)
            .apply {
                setAlignment(alignment)
            }.build()
    }

    /**
     * Posted on the frame view so the overlay appears after pending layout, with the wrap size
     * handed to it.
     */
    override fun showCanvasOverlay(wrap: Int) {
        frameImageView.post {
            canvasOverlayView.visibility = VISIBLE
            canvasOverlayView.setWrap(wrap)
        }
    }

    /**
     * reset clears the overlay's own state as well as hiding it.
     */
    override fun hideCanvasOverlay() {
        canvasOverlayView.visibility = GONE
        canvasOverlayView.reset()
    }

    override fun showFrameImage() {
        frameImageView.visibility = VISIBLE
    }

    override fun showBookFrameImage() {
        bookFrameImageView.visibility = VISIBLE
    }

    override fun hideFrameImage() {
        frameImageView.visibility = INVISIBLE
    }

    override fun hideBookFrameImage() {
        bookFrameImageView.visibility = INVISIBLE
    }

    override fun showCropIcon() {
        cropIcon.visibility = VISIBLE
    }

    override fun hideCropIcon() {
        cropIcon.visibility = GONE
    }

    override fun showPreviewIcon() {
        previewIcon.visibility = VISIBLE
    }

    override fun hidePreviewIcon() {
        previewIcon.visibility = GONE
    }

    override fun showShadow() {
        shadowView.visibility = VISIBLE
    }

    override fun hideShadow() {
        shadowView.visibility = GONE
    }

    override fun setBackgroundColor(color: Int) {
        photoImageView.setBackgroundColor(color)
    }

    override fun setPhotoElevation(elevation: Float) {
        photoImageView.elevation = elevation
    }

    override fun hideMargins() {
        frameImageView.updateLayoutParams {
            (frameImageView.layoutParams as? ConstraintLayout.LayoutParams).apply {
                this?.leftMargin = 0
                this?.topMargin = 0
                this?.rightMargin = 0
                this?.bottomMargin = 0
            }
        }
    }

    /**
     * Counts a touch as a tap when ACTION_UP arrives within 200 ms of the last ACTION_DOWN. The
     * tap point and the frame's size go to the presenter, and the region it detects is reported to
     * selectionListener.
     */
    override fun enableSelectionListener() {
        selectionListenerView.visibility = VISIBLE
        selectionListenerView.setOnTouchListener(object:View.OnTouchListener{
            private var eventTime = 0L
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return if (event != null && event.action == MotionEvent.ACTION_UP &&
                    System.currentTimeMillis() - eventTime < CLICK_THRESHOLD
                ) {
                    val detectedRegion = presenter.detectRegion(
                        event.x.toInt(),
                        event.y.toInt(),
                        frameImageView.width,
                        frameImageView.height
                    )
                    selectionListener?.onItemSelected(detectedRegion)

                    v?.performClick()
                    true
                } else if (event?.action == MotionEvent.ACTION_DOWN) {
                    eventTime = System.currentTimeMillis()
                    true
                } else {
                    false
                }
            }

        })
    }

    override fun showText() {
        textImageView.visibility = VISIBLE
    }

    override fun hideText() {
        textImageView.visibility = GONE
    }

    /**
     * Removes the selection layer's touch listener so it stops taking taps for region detection.
     * It then attaches a manipulation listener to the photo view, given the selection view, and
     * stores it so the rotate, flip and reset methods can reach it.
     */
    override fun enableCropping(enableWhiteSpace: Boolean) {
        selectionListenerView.setOnTouchListener(null)
        val imageListener = ImageViewManipulationListener(
            enableWhiteSpace,
            null,
            listOf(selectionListenerView)
        )
        imageViewManipulationListener = imageListener
        photoImageView.setOnTouchListener(imageListener)
    }


    /**
     * Only touch listeners are cleared; click listeners and the stored manipulation listener stay
     * in place.
     */
    override fun disableCropping() {
        photoImageView.setOnTouchListener(null)
        frameImageView.setOnTouchListener(null)
    }

    /**
     * Every tap target shares one listener that forwards to presenter.onClick.
     */
    override fun enableOnClickListener() {
        val listener = View.OnClickListener {
            presenter.onClick()
        }
        frameImageView.setOnClickListener(listener)
        photoImageView.setOnClickListener(listener)
        cropIcon.setOnClickListener(listener)
        previewIcon.setOnClickListener(listener)
    }

    /**
     * Also clears the frame and photo touch listeners, which turns cropping off as well.
     */
    override fun disableOnClickListener() {
        selectionListenerView.setOnClickListener(null)
        frameImageView.setOnClickListener(null)
        frameImageView.setOnTouchListener(null)
        photoImageView.setOnTouchListener(null)
        photoImageView.setOnClickListener(null)
        cropIcon.setOnClickListener(null)
        previewIcon.setOnClickListener(null)
    }

    override fun showResolutionWarning() {
        warningView.setText(R.string.low_res_alert)
        TooltipCompat.setTooltipText(warningView, layout.context.getString(R.string.resolution_too_low_warning))
        warningView.visibility = VISIBLE
    }

    override fun hideWarning() {
        warningView.visibility = GONE
    }

    /**
     * Returns measured sizes plus the drawable's intrinsic size, or 0 for the intrinsic size when
     * no drawable is set.
     */
    override fun getPhotoViewSize(): ViewSize {
        return ViewSize(
            width = photoImageView.measuredWidth,
            height = photoImageView.measuredHeight,
            intrinsicWidth = photoImageView.drawable?.intrinsicWidth ?: 0,
            intrinsicHeight = photoImageView.drawable?.intrinsicHeight ?: 0
        )
    }

    override fun getFrameSize(): ViewSize {
        return ViewSize(
            width = frameImageView.measuredWidth,
            height = frameImageView.measuredHeight,
            intrinsicWidth = frameImageView.drawable?.intrinsicWidth ?: 0,
            intrinsicHeight = frameImageView.drawable?.intrinsicHeight ?: 0
        )
    }

    override fun getTextViewSize(): ViewSize {
        return ViewSize(
            width = textImageView.measuredWidth,
            height = textImageView.measuredHeight,
            intrinsicWidth = 0,
            intrinsicHeight = 0
        )
    }

    /**
     * null removes any filter; otherwise the filter type's matrix values build the ColorMatrix.
     */
    override fun setImageFilter(filterType: FilterType?) {
        if (filterType == null) {
            photoImageView.clearColorFilter()
            return
        }
        photoImageView.colorFilter = ColorMatrixColorFilter(ColorMatrix(filterType.matrixValues))
    }

    override fun rotateRight() {
        imageViewManipulationListener?.rotateClockwise(photoImageView)
    }

    override fun rotateLeft() {
        imageViewManipulationListener?.rotateCounterClockwise(photoImageView)
    }

    override fun flipVertical() {
        imageViewManipulationListener?.flipVertical(photoImageView)
    }

    override fun flipHorizontal() {
        imageViewManipulationListener?.flipHorizontal(photoImageView)
    }

    /**
     * Order: the rotation is reset, an identity matrix is loaded into the photo, then the flip is
     * cleared. Nothing happens before enableCropping.
     */
    override fun resetImage() {
        imageViewManipulationListener?.setRotation(0.0)
        imageViewManipulationListener?.load(photoImageView, Matrix())
        imageViewManipulationListener?.resetFlip()
    }

    /**
     * Returns the nine values of the 3x3 image matrix in Matrix.getValues order.
     */
    override fun getImageViewMatrix(): FloatArray {
        val matrixValues = FloatArray(9)
        photoImageView.imageMatrix.getValues(matrixValues)

        return matrixValues
    }


    /**
     * The wrap margin is cut from every side. Example: a 500x400 render with wrap 20 returns the
     * 460x360 area starting at (20, 20).
     */
    override fun getPhotoBitmap(): Bitmap {
        var bitmap = photoImageView.toBitmap()
        val wrap = presenter.getWrap()
        if (wrap > 0) {
            bitmap = Bitmap.createBitmap(
                bitmap,
                wrap,
                wrap,
                bitmap.width - 2 * wrap,
                bitmap.height - 2 * wrap
            )
        }

        return bitmap
    }

    override fun getFrameBitmap(): Bitmap? {
        // A GONE or INVISIBLE frame yields null, so no frame bitmap is produced.
        return if(frameImageView.visibility == GONE || frameImageView.visibility == INVISIBLE) {
            null
        } else {
            return frameImageView.toBitmap()
        }
    }

    /**
     * The Rect carries the photo's four margins, not screen coordinates.
     */
    override fun getPhotoLayoutParams(): Rect {
        val layoutParams = photoImageView.layoutParams as ConstraintLayout.LayoutParams

        return Rect(
            /* left = */  layoutParams.leftMargin,
            /* top = */ layoutParams.topMargin,
            /* right = */ layoutParams.rightMargin,
            /* bottom = */ layoutParams.bottomMargin
        )
    }

    override fun getSelectedRegion(): ProductTemplateRegion? {
        return presenter.getSelectedRegion()
    }

    /**
     * Dims and disables the photo while the progress bar shows; hideLoading restores alpha 1 and
     * re-enables it.
     */
    override fun showLoading() {
        photoImageView.alpha = 0.5F
        photoImageView.isEnabled = false
        progressBar.visibility = VISIBLE
    }

    override fun hideLoading() {
        photoImageView.alpha = 1F
        photoImageView.isEnabled = true
        progressBar.visibility = GONE
    }


    private suspend fun View.awaitViewLayoutSettled(checkDelayMillis: Long = DEFAULT_LAYOUT_CHECK_DELAY) {
        if(!this.isLaidOut) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    if(continuation.isActive) continuation.resume(Unit)
                }

                this.addOnLayoutChangeListener(layoutListener)

                continuation.invokeOnCancellation {
                    this.removeOnLayoutChangeListener(layoutListener)
                }
            }
        }

        while(isLayoutRequested) {
            delay(checkDelayMillis)
        }
    }

    /**
     * Cancels loads running in the scope and any Coil requests on the three image views. setUpView
     * must run again before further loads can start.
     */
    override fun unbind() {
        scope.cancel()
        CoilUtils.dispose(photoImageView)
        CoilUtils.dispose(frameImageView)
        CoilUtils.dispose(bookFrameImageView)
    }

    companion object {
        /**
         * Maximum text height, as a fraction of the text view's height.
         */
        private const val HEIGHT_THRESHOLD = 0.9
        /**
         * Longest press, in milliseconds, that still counts as a tap.
         */
        private const val CLICK_THRESHOLD = 200L
        private const val DEFAULT_DELAY = 50L
        private const val DEFAULT_LAYOUT_CHECK_DELAY = 16L
    }
}
