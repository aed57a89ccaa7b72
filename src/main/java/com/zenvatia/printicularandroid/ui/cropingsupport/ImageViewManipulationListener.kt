package com.zenvatia.printicularandroid.ui.cropingsupport

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Moves and zooms the photo of an ImageView (scale type MATRIX) with one- and two-finger
 * gestures, and rotates and flips it on request. Unless white space is allowed, the photo always
 * covers the whole view: it is scaled up and pushed back to the edges after every change.
 *
 * @param enableWhiteSpace true lets the photo be smaller than the view or moved off an edge
 * @param onMatrixChanged told the new matrix after every change
 * @param views views over the photo that are hidden while a finger is down, so the photo under
 * them can be seen
 */
class ImageViewManipulationListener(
    private val enableWhiteSpace: Boolean,
    private val onMatrixChanged: ((Matrix) -> Unit)? = null,
    private val views: List<View> = emptyList()
) : View.OnTouchListener {

    private val matrix = Matrix()
    private val savedMatrix = Matrix()
    private val start = PointF()
    private val mid = PointF()
    private var startDistance = 1f
    private var mode = NONE

    /**
     * The quarter turns applied so far, in degrees (0, 90, 180 or 270).
     */
    private var rotation = 0.0
    private var flippedHorizontally = false
    private var flippedVertically = false

    /**
     * Shows the photo with this matrix. The identity matrix stands for "no placement yet": the
     * photo is then centred and scaled to cover the view (or to fit it when white space is
     * allowed).
     */
    fun load(imageView: ImageView, matrix: Matrix) {
        this.matrix.set(matrix)
        if (matrix.isIdentity) {
            centre(imageView)
        }
        apply(imageView)
    }

    fun rotateClockwise(imageView: ImageView) = rotate(imageView, QUARTER_TURN)

    fun rotateCounterClockwise(imageView: ImageView) = rotate(imageView, -QUARTER_TURN)

    fun flipHorizontal(imageView: ImageView) {
        syncFrom(imageView)
        matrix.postScale(-1f, 1f, imageView.width / 2f, imageView.height / 2f)
        flippedHorizontally = !flippedHorizontally
        apply(imageView)
    }

    fun flipVertical(imageView: ImageView) {
        syncFrom(imageView)
        matrix.postScale(1f, -1f, imageView.width / 2f, imageView.height / 2f)
        flippedVertically = !flippedVertically
        apply(imageView)
    }

    fun setRotation(rotation: Double) {
        this.rotation = rotation
    }

    fun resetFlip() {
        flippedHorizontally = false
        flippedVertically = false
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val imageView = view as? ImageView ?: return false
        if (imageView.drawable == null) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                syncFrom(imageView)
                savedMatrix.set(matrix)
                start.set(event.x, event.y)
                mode = DRAG
                views.forEach { it.visibility = View.INVISIBLE }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                startDistance = spacing(event)
                // Fingers almost on top of each other give no usable distance to scale by.
                if (startDistance > MIN_PINCH_DISTANCE) {
                    savedMatrix.set(matrix)
                    mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2)
                    mode = ZOOM
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == DRAG) {
                    matrix.set(savedMatrix)
                    matrix.postTranslate(event.x - start.x, event.y - start.y)
                } else if (mode == ZOOM && event.pointerCount > 1) {
                    val scale = spacing(event) / startDistance
                    matrix.set(savedMatrix)
                    matrix.postScale(scale, scale, mid.x, mid.y)
                }
                apply(imageView)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The remaining finger goes on dragging from where it is now.
                val remaining = if (event.actionIndex == 0) 1 else 0
                savedMatrix.set(matrix)
                start.set(event.getX(remaining), event.getY(remaining))
                mode = DRAG
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mode = NONE
                views.forEach { it.visibility = View.VISIBLE }
                apply(imageView)
                view.performClick()
            }
        }
        return true
    }

    private fun rotate(imageView: ImageView, degrees: Float) {
        syncFrom(imageView)
        matrix.postRotate(degrees, imageView.width / 2f, imageView.height / 2f)
        rotation = ((rotation + degrees) % FULL_TURN + FULL_TURN) % FULL_TURN
        apply(imageView)
    }

    /**
     * Takes over a matrix set on the view by someone else (a new photo or a restored crop).
     */
    private fun syncFrom(imageView: ImageView) {
        if (mode == NONE) {
            matrix.set(imageView.imageMatrix)
        }
    }

    private fun apply(imageView: ImageView) {
        if (!enableWhiteSpace) {
            coverView(imageView)
        }
        imageView.imageMatrix = matrix
        onMatrixChanged?.invoke(Matrix(matrix))
    }

    private fun photoBounds(imageView: ImageView): RectF? {
        val drawable = imageView.drawable ?: return null
        val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        matrix.mapRect(bounds)
        return bounds
    }

    /**
     * Scales the photo up until it is at least as large as the view, then moves it so no edge of
     * the view is left uncovered. Example: a 300x200 view and a photo drawn at 300x150 is scaled
     * by 200/150 and moved back so its top is at 0 or above.
     */
    private fun coverView(imageView: ImageView) {
        val viewWidth = imageView.width.toFloat()
        val viewHeight = imageView.height.toFloat()
        var bounds = photoBounds(imageView) ?: return
        if (viewWidth <= 0f || viewHeight <= 0f || bounds.width() <= 0f || bounds.height() <= 0f) return

        if (bounds.width() < viewWidth || bounds.height() < viewHeight) {
            val scale = max(viewWidth / bounds.width(), viewHeight / bounds.height())
            matrix.postScale(scale, scale, bounds.centerX(), bounds.centerY())
            bounds = photoBounds(imageView) ?: return
        }

        val dx = when {
            bounds.left > 0f -> -bounds.left
            bounds.right < viewWidth -> viewWidth - bounds.right
            else -> 0f
        }
        val dy = when {
            bounds.top > 0f -> -bounds.top
            bounds.bottom < viewHeight -> viewHeight - bounds.bottom
            else -> 0f
        }
        matrix.postTranslate(dx, dy)
    }

    /**
     * Centres the photo, scaled to cover the view, or to fit inside it when white space is
     * allowed.
     */
    private fun centre(imageView: ImageView) {
        val drawable = imageView.drawable ?: return
        val drawableWidth = drawable.intrinsicWidth.toFloat()
        val drawableHeight = drawable.intrinsicHeight.toFloat()
        val viewWidth = imageView.width.toFloat()
        val viewHeight = imageView.height.toFloat()
        if (drawableWidth <= 0f || drawableHeight <= 0f || viewWidth <= 0f || viewHeight <= 0f) return

        val scale = if (enableWhiteSpace) {
            min(viewWidth / drawableWidth, viewHeight / drawableHeight)
        } else {
            max(viewWidth / drawableWidth, viewHeight / drawableHeight)
        }
        matrix.reset()
        matrix.postScale(scale, scale)
        matrix.postTranslate((viewWidth - drawableWidth * scale) / 2, (viewHeight - drawableHeight * scale) / 2)
    }

    private fun spacing(event: MotionEvent): Float {
        if (event.pointerCount < 2) return 0f
        return hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
    }

    companion object {
        private const val NONE = 0
        private const val DRAG = 1
        private const val ZOOM = 2
        private const val MIN_PINCH_DISTANCE = 10f
        private const val QUARTER_TURN = 90f
        private const val FULL_TURN = 360.0
    }
}
