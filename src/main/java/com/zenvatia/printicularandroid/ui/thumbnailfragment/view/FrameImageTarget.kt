/*
 * Shows a photo-book cover image in the holder's frame view through an image matrix. The matrix
 * scales the image so the region given by the cover's display information fills the view, then
 * shifts it by that region's offset. Sizes come from the product's cover metadata. The scale uses
 * the frame view's measured size, so that size must already be set when the image arrives.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.graphics.Matrix
import android.widget.ImageView
import coil3.Image
import coil3.asDrawable
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.service.imagepreloader.PriorityImageViewTarget
import kotlin.math.max
import kotlin.math.min

internal class FrameImageTarget(
    private val holder: ThumbnailViewHolder,
    private val product: IProduct,
    view: ImageView,
) : PriorityImageViewTarget(view) {
    override fun onSuccess(result: Image) {
        super.onSuccess(result)
        val drawable = result.asDrawable(holder.frameImageView.resources)
        val productMetaData = product.getProductMetaData()
        val cover = productMetaData?.getPhotoBookMetaData()?.getCover()
        val displayInformation = cover?.getDisplayInformation()

        // Missing metadata falls back to 0.0; float division by zero below then gives Infinity or
        // NaN rather than an exception.
        val originPageWidthDouble = cover?.getWidth() ?: 0.0
        val originPageHeightDouble = cover?.getHeight() ?: 0.0
        val pageWidthDouble = displayInformation?.getWidth() ?: 0.0
        val pageHeightDouble = displayInformation?.getHeight() ?: 0.0

        val frameWidth = holder.frameImageView.measuredWidth
        val frameHeight = holder.frameImageView.measuredHeight

        val scaleX = frameWidth.toFloat() / result.width.toFloat()
        val scaleY = frameHeight.toFloat() / result.height.toFloat()
        // max makes the image cover the view on both axes: a 200x100 view and a 100x100 image give
        // max(2, 1) = 2.
        val scale = max(scaleX, scaleY)

        val originalPageWidth = originPageWidthDouble.toFloat()
        val originalPageHeight = originPageHeightDouble.toFloat()
        val pageWidth = pageWidthDouble.toFloat()
        val pageHeight = pageHeightDouble.toFloat()

        val displayWidthRatio = originalPageWidth / pageWidth
        val displayHeightRatio = originalPageHeight / pageHeight
        // Ratio of the full cover to its displayed region, taking the smaller axis: a 1000x800
        // cover shown as 500x500 gives min(2, 1.6) = 1.6.
        val displayRatio = min(displayWidthRatio, displayHeightRatio)

        val finalScale = scale * displayRatio

        val frameWidthDouble = frameWidth.toDouble()
        val frameHeightDouble = frameHeight.toDouble()

        // View pixels per cover unit on each axis, used to convert the region's x and y into view
        // pixels.
        val frameWidthRatio = frameWidthDouble / pageWidthDouble
        val frameHeightRatio = frameHeightDouble / pageHeightDouble

        // Shift the cover image so its displayed region starts at the view origin
        val dx = (frameWidthRatio * (displayInformation?.getX() ?: 0.0)).toFloat()
        val dy = (frameHeightRatio * (displayInformation?.getY() ?: 0.0)).toFloat()

        val matrix = Matrix()
        // The translate is posted after the scale, so dx and dy stay in view pixels and are not
        // scaled again.
        matrix.postScale(finalScale, finalScale)
        matrix.postTranslate(-dx, -dy)

        holder.frameImageView.imageMatrix = matrix
        holder.frameImageView.setImageDrawable(drawable)
    }
}
