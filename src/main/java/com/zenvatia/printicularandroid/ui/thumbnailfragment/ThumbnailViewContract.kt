/*
 * Declares the view/presenter pair for a product thumbnail that shows a photo with frames, text,
 * cropping, filters and template regions. Presenter.setUpView receives the View along with the
 * settings, order item, product and optional photo. The presenter then drives the View through its
 * show, hide and set calls. The View reports back its measured sizes, bitmaps, image matrix and
 * layout rect. Region selection is split between the two sides: the presenter stores and detects
 * regions, and the View highlights or clears them.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment

import android.graphics.Bitmap
import android.graphics.Rect
import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.base.IWindow
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize

interface ThumbnailViewContract {

    /**
     * Rendering side of the contract: getters expose the current measured state, and every other
     * method changes what is shown.
     */
    interface View {

        fun getPhotoViewSize(): ViewSize
        fun getTextViewSize(): ViewSize
        /**
         * Unlike the photo and text sizes, the frame size is nullable, so callers must handle a
         * thumbnail that has no measurable frame.
         */
        fun getFrameSize(): ViewSize?
        fun getPhotoBitmap(): Bitmap?
        fun getFrameBitmap(): Bitmap?
        fun getSelectedRegion(): ProductTemplateRegion?
        fun getImageViewMatrix(): FloatArray
        fun getPhotoLayoutParams(): Rect

        fun showLoading()
        fun hideLoading()
        fun resetImage()
        fun showBookFrameImage()
        fun hideFrameImage()
        fun showFrameImage()
        fun hideBookFrameImage()
        /**
         * Frame overloads pick the frame source from a border, from a product, or from a template
         * variant plus image region; only the template form requires a non-null resource.
         */
        fun setFrameImage(frame: String?, border: IBorder?)
        fun setFrameImage(frame: String?, product: IProduct)
        fun setBookFrameImage(frame: String?, border: IBorder?)
        fun setFrameImage(
            frameImageResource: String,
            variant: ProductTemplateVariant,
            imageRegion: ProductTemplateImageRegion
        )

        /**
         * The first form is given explicit photo dimensions and a region configuration; the second
         * takes a nullable auto-crop matrix and a fixed-item flag instead.
         */
        fun setMainImage(photoWidth: Int, photoHeight: Int, resource: String, imageRegionConfiguration: ImageRegionConfiguration)
        fun setMainImage(resource: String, autoCropMatrix: FloatArray?, isFixedItem: Boolean)
        /**
         * Six setPhotoViewSize overloads size the photo from different inputs: product and
         * orientation, a frame, a window, or a template page and image region.
         */
        fun setPhotoViewSize(product: IProduct, isPortrait: Boolean, border: IBorder?, page: ProductTemplatePage?)
        fun setPhotoViewSize(frame: IProductImageFrame)
        fun setPhotoViewSize(frame: IProductImageFrame, product: IProduct, page: ProductTemplatePage?)
        fun setPhotoViewSize(isPortrait: Boolean, page: ProductTemplatePage?, imageRegion: ProductTemplateImageRegion, product: IProduct, border: IBorder?)
        fun setPhotoViewSize(window: IWindow)
        fun setPhotoViewSize(product: IProduct, isPortrait: Boolean, useWraps: Boolean)
        fun unbind()
        fun setPhotoElevation(elevation: Float)

        fun disableOnClickListener()

        // Filters
        fun setImageFilter(filter: FilterType?)

        // Text
        fun updateText(viewSettings: TextRegionConfiguration)
        fun setText(viewSettings: TextRegionSettings, variant: ProductTemplateVariant)
        fun showText()
        fun hideText()
        fun showCanvasOverlay(wrap: Int)
        fun hideCanvasOverlay()

        // Cropping
        fun enableSelectionListener()
        fun enableCropping(enableWhiteSpace: Boolean)
        fun disableCropping()
        fun enableOnClickListener()

        // Cropping Icon
        fun showCropIcon()
        fun hideCropIcon()

        // Preview icon
        fun showPreviewIcon()
        fun hidePreviewIcon()
        fun showShadow()
        fun hideShadow()
        fun hideMargins()

        /**
         * The same call both marks and unmarks a region through the selected flag; the variant,
         * product and border are passed so the highlight can be placed.
         */
        fun highlightArea(region: ProductTemplateRegion, selected: Boolean, currentVariant: ProductTemplateVariant, product: IProduct, border: IBorder?)
        fun clearSelectedRegion()

        fun flipHorizontal()
        fun flipVertical()
        fun rotateLeft()
        fun rotateRight()
        fun setBackgroundColor(color: Int)

        fun showAddPhotosButton()
        fun showResolutionWarning()
        fun hideWarning()
        /**
         * Takes the same arguments as setText, so a caller can test whether the text fits before
         * applying it.
         */
        fun determineIfTextWouldBreachBounds(viewSettings: TextRegionSettings, variant: ProductTemplateVariant): Boolean

        /**
         * photo and onLoadFinished default to null.
         */
        fun setUpView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct, photo: Photo? = null, onLoadFinished: (() -> Unit)? = null)

    }

    /**
     * Logic side of the contract; it gets its View only through setUpView, so the other methods
     * assume that call came first.
     */
    interface Presenter {
        fun handleFilter(imageRegionConfiguration: ImageRegionConfiguration?)
        fun updateText(textRegionConfiguration: TextRegionConfiguration)
        fun handleText()

        fun setUpView(
            view: ThumbnailViewContract.View,
            thumbnailViewSettings: ThumbnailViewSettings,
            orderItem: V2OrderItem,
            product: IProduct,
            photo: Photo?
        )
        fun onClick()
        fun setUpOverlay()
        /**
         * Both inputs are nullable and so is the result, so callers must handle a missing template
         * or product yielding no variant.
         */
        fun getVariantFromProductAndTemplate(
            productTemplate: ProductTemplate?,
            product: IProduct?
        ): ProductTemplateVariant?
        fun setSelectedRegion(region: ProductTemplateRegion)
        fun getSelectedRegion(): ProductTemplateRegion?

        fun getScale(variant: ProductTemplateVariant? = null): Double
        fun getScale(
            variant: ProductTemplateVariant,
            imageRegion: ProductTemplateImageRegion
        ): Double
        /**
         * The position is given as integer percentages of the view, with the view's pixel size
         * alongside; the nullable result covers a point that maps to no region.
         */
        fun detectRegion(xPercentage: Int, yPercentage: Int, viewWidth: Int, viewHeight: Int): ProductTemplateRegion?
        fun shouldIncludeWrapOnBitmapDisplay(): Boolean
        /**
         * Its type matches the wrap argument of showCanvasOverlay.
         */
        fun getWrap(): Int
    }


}
