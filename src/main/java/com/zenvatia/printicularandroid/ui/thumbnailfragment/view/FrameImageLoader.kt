/*
 * Loads a frame image with Coil into frameImageView and, once it arrives, sets a matrix so the
 * template's image region is scaled to fit inside the view. The request is sized to the view and
 * enqueued without waiting for the result. All placement happens in the target's onSuccess, which
 * reads the variant's first page and the region's coordinates, and only sets the drawable when
 * that page exists.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.graphics.Matrix
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.ViewSizeResolver
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.service.imagepreloader.PriorityImageViewTarget
import kotlin.math.min

internal suspend fun ThumbnailViewHolder.loadFrameImage(
    url: String,
    variant: ProductTemplateVariant,
    imageRegion: ProductTemplateImageRegion
) {
    // Awaited before the request is built; both the size resolver and the matrix math below read
    // this view's width and height.
    awaitViewLayoutSettled(frameImageView)
    val context = frameImageView.context
    val loader = SingletonImageLoader.get(context)
    // Disabling hardware allows only software bitmaps for this request.
    val request = ImageRequest.Builder(context)
        .data(url)
        .allowHardware(false)
        .size(ViewSizeResolver(frameImageView))
        .target(
            object : PriorityImageViewTarget(frameImageView) {
                override fun onSuccess(result: coil3.Image) {
                    super.onSuccess(result)
                    val drawable = result.asDrawable(frameImageView.resources)
                    val variantPage = variant.pages?.firstOrNull()
                    if (variantPage != null) {
                        val frameMatrix = Matrix()
                        // Page units become bitmap pixels, then bitmap pixels become view pixels
                        // through the smaller axis ratio, so the whole region fits: a bitmap 1000
                        // wide on a 500-wide page gives 2, a 100x50 region becomes 200x100, and a
                        // 400x400 view gives min(2, 4) = 2. That makes scaleFactor 4, so a region
                        // x of 10 translates by -40.
                        val frameScale =
                            result.width / (variantPage.width?.toDouble() ?: 0.0)
                        val frameRegionWidth = (imageRegion.width ?: 0.0) * frameScale
                        val frameRegionHeight = (imageRegion.height ?: 0.0) * frameScale
                        val frameScaleX = frameImageView.width / frameRegionWidth
                        val frameScaleY = frameImageView.height / frameRegionHeight
                        val frameScaleFactor = min(frameScaleX, frameScaleY).toFloat()
                        val scaleFactor = frameScale * frameScaleFactor
                        val translateX =
                            (-(imageRegion.x ?: 0.0) * scaleFactor).toFloat()
                        val translateY =
                            (-(imageRegion.y ?: 0.0) * scaleFactor).toFloat()
                        frameMatrix.postScale(frameScaleFactor, frameScaleFactor)
                        frameMatrix.postTranslate(translateX, translateY)

                        frameImageView.imageMatrix = frameMatrix
                        frameImageView.setImageDrawable(drawable)
                    }
                }
            }
        )
        .build()
    loader.enqueue(request)
}
