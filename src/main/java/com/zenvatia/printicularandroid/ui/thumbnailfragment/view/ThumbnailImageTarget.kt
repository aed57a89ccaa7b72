/*
 * Coil target for the main thumbnail photo. It hides the progress bar on both success and error.
 * On success, an item that is not fixed gets a crop matrix: a saved one is restored, or else one
 * is computed that covers the view plus the wrap and centers the image. Fixed items have cropping
 * disabled instead. It then sets up the overlay and text and runs the optional load-finished
 * callback.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.graphics.Matrix
import android.view.View
import android.widget.ImageView
import coil3.Image
import com.zenvatia.printicularandroid.service.imagepreloader.PriorityImageViewTarget
import kotlin.math.max

internal class ThumbnailImageTarget(
    private val holder: ThumbnailViewHolder,
    private val isFixedItem: Boolean,
    private val cropMatrix: FloatArray?,
    view: ImageView,
) : PriorityImageViewTarget(view) {
    override fun onError(error: Image?) {
        super.onError(error)
        holder.progressBar.visibility = View.GONE
    }

    override fun onSuccess(result: Image) {
        super.onSuccess(result)

        holder.progressBar.visibility = View.GONE

        if (!isFixedItem) {
            val containerWidth = holder.photoImageView.measuredWidth
            val containerHeight = holder.photoImageView.measuredHeight
            val matrix = Matrix()

            // A saved crop is restored value for value, and the default fit is skipped.
            cropMatrix?.let { savedMatrix ->
                matrix.setValues(savedMatrix)
            } ?: run {
                val wrapSize = if (holder.presenter.shouldIncludeWrapOnBitmapDisplay()) {
                    holder.presenter.getWrap()
                } else {
                    0
                }

                // Scale so the image covers the view plus the wrap on each side, then center it
                val bitmapWidth = result.width
                val bitmapHeight = result.height
                // For example, a 300x300 view, a wrap of 10 and a 640x480 image give max(320/640,
                // 320/480) ≈ 0.667. The image is drawn at about 427x320 and shifted by about
                // (-63.3, -10).
                val zoomFactor = max(
                    (containerWidth + wrapSize * 2) / bitmapWidth.toDouble(),
                    (containerHeight + wrapSize * 2) / bitmapHeight.toDouble(),
                )

                matrix.postScale(zoomFactor.toFloat(), zoomFactor.toFloat())
                matrix.postTranslate(
                    ((containerWidth - bitmapWidth * zoomFactor) / 2).toFloat(),
                    ((containerHeight - bitmapHeight * zoomFactor) / 2).toFloat(),
                )
            }

            val manipulationListener = holder.imageViewManipulationListener
            // With a manipulation listener, it receives the matrix instead of the view getting it
            // directly.
            if (manipulationListener == null) {
                holder.photoImageView.imageMatrix = matrix
            } else {
                manipulationListener.load(holder.photoImageView, matrix)
            }

            // Frame view touches are re-dispatched to the photo view and always reported as
            // consumed.
            holder.frameImageView.setOnTouchListener { v, event ->
                holder.photoImageView.dispatchTouchEvent(event)
                true
            }
        } else {
            holder.disableCropping()
        }

        holder.presenter.setUpOverlay()
        holder.presenter.handleText()
        // Runs only after the overlay and text are set up, and only if a callback is set.
        holder.doOnLoadFinished?.invoke()
    }
}
