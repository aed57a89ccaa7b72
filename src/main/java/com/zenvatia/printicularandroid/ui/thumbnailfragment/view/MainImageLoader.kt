/*
 * Loads the main photo with Coil at the view's exact size and, on success, rebuilds the stored 3x3
 * transform from ImageRegionConfiguration for this bitmap and view. Scale and skew are carried
 * from the configuration's cover scale to the current bitmap's cover scale, and translations from
 * the configured view size to the current one. The matrix then goes to the view or to
 * imageViewManipulationListener, frame touches are forwarded to the photo, and the overlay, load
 * callback and text handling run in that order.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.graphics.Matrix
import android.view.View
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.Precision
import coil3.size.ViewSizeResolver
import com.zenvatia.printicularandroid.service.imagepreloader.PriorityImageViewTarget
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.DisplayType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import kotlin.math.max
import kotlin.math.min

internal suspend fun ThumbnailViewHolder.loadMainImage(
    url: String,
    photoWidth: Int,
    photoHeight: Int,
    imageRegionConfiguration: ImageRegionConfiguration
) {
    awaitViewLayoutSettled(photoImageView)
    val context = photoImageView.context
    val loader = SingletonImageLoader.get(context)
    val request = ImageRequest.Builder(context)
        .data(url)
        .allowHardware(false)
        .size(ViewSizeResolver(photoImageView))
        .precision(Precision.EXACT)
        .target(
            object : PriorityImageViewTarget(photoImageView) {
                override fun onError(error: coil3.Image?) {
                    super.onError(error)
                    progressBar.visibility = View.GONE
                }

                override fun onSuccess(result: coil3.Image) {
                    super.onSuccess(result)
                    progressBar.visibility = View.GONE
                    // Zero photo dimensions end the callback right after the progress bar is
                    // hidden, so no matrix, touch forwarding, overlay or callbacks are applied.
                    if (photoWidth == 0 || photoHeight == 0) {
                        return
                    }

                    // wrap enlarges the target by that many pixels on every side. The final
                    // postTranslate shifts the image back by the same amount, so the extra spills
                    // equally past each edge.
                    val wrap = if (presenter.shouldIncludeWrapOnBitmapDisplay()) {
                        presenter.getWrap()
                    } else {
                        0
                    }
                    val viewWidth = photoImageView.width.toFloat()
                    val viewHeight = photoImageView.height.toFloat()
                    val targetWidth = viewWidth + 2 * wrap
                    val targetHeight = viewHeight + 2 * wrap
                    val bitmapWidth = result.width.toFloat()
                    val bitmapHeight = result.height.toFloat()
                    // Cover scale of the bitmap onto the enlarged target: a 400x300 target and an
                    // 800x400 bitmap give max(0.5, 0.75) = 0.75.
                    val bitmapFullScale =
                        max(targetWidth / bitmapWidth, targetHeight / bitmapHeight)
                    // Converts translations from the configured view size to the target. In
                    // CENTER_CROP a portrait bitmap takes the smaller axis ratio and any other
                    // bitmap takes the larger one; otherwise only the height ratio is used. A
                    // missing configured size counts as 1.
                    val bitmapScale =
                        if (imageRegionConfiguration.getDisplayType() == DisplayType.CENTER_CROP) {
                            val scaleX =
                                targetWidth / (imageRegionConfiguration.viewWidth ?: 1f)
                            val scaleY =
                                targetHeight / (imageRegionConfiguration.viewHeight ?: 1f)
                            if (ImageSizeCalculator.isPortrait(bitmapWidth, bitmapHeight)) {
                                min(scaleX, scaleY)
                            } else {
                                max(scaleX, scaleY)
                            }
                        } else {
                            targetHeight / (imageRegionConfiguration.viewHeight ?: 1f)
                        }
                    // Cover scale at configuration time. Dividing by it and multiplying by
                    // bitmapFullScale carries scale and skew over: a 200x200 view over a 400x800
                    // image gives 0.5, so a stored scale of 0.5 becomes 1, and then 0.75 with the
                    // bitmap above.
                    val configScale = max(
                        (imageRegionConfiguration.viewWidth ?: 1f) /
                            (imageRegionConfiguration.imageWidth ?: 1f),
                        (imageRegionConfiguration.viewHeight ?: 1f) /
                            (imageRegionConfiguration.imageHeight ?: 1f)
                    )

                    val translationX = imageRegionConfiguration.getTranslationX() * bitmapScale
                    val translationY = imageRegionConfiguration.getTranslationY() * bitmapScale
                    val scaleX = imageRegionConfiguration.getScaleX() / configScale * bitmapFullScale
                    val scaleY = imageRegionConfiguration.getScaleY() / configScale * bitmapFullScale
                    val skewX = imageRegionConfiguration.getSkewX() / configScale * bitmapFullScale
                    val skewY = imageRegionConfiguration.getSkewY() / configScale * bitmapFullScale

                    // Values follow android.graphics.Matrix.setValues order: scale X, skew X,
                    // translate X, skew Y, scale Y, translate Y, then the three perspective
                    // entries, which are used unchanged.
                    val matrix =
                        floatArrayOf(
                            scaleX,
                            skewX,
                            translationX,
                            skewY,
                            scaleY,
                            translationY,
                            imageRegionConfiguration.getPerspective0(),
                            imageRegionConfiguration.getPerspective1(),
                            imageRegionConfiguration.getPerspective2()
                        )
                    val imageMatrix = Matrix()
                    imageMatrix.setValues(matrix)
                    imageMatrix.postTranslate(-wrap.toFloat(), -wrap.toFloat())
                    // When a listener is set, it receives the matrix and the view is not assigned
                    // it directly.
                    if (imageViewManipulationListener == null) {
                        photoImageView.imageMatrix = imageMatrix
                    } else {
                        imageViewManipulationListener?.load(photoImageView, imageMatrix)
                    }

                    // Every touch on the frame view is passed to photoImageView and reported as
                    // consumed, so the frame view's own touch handling never runs.
                    frameImageView.setOnTouchListener { _, motionEvent ->
                        photoImageView.dispatchTouchEvent(motionEvent)
                        true
                    }

                    presenter.setUpOverlay()
                    doOnLoadFinished?.invoke()
                    presenter.handleText()
                }
            }
        )
        .build()
    loader.enqueue(request)
}
