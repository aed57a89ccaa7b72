package com.zenvatia.printicularandroid.ui.cropingsupport

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Shades the band along each edge of a canvas preview that wraps around the frame, so the user
 * sees which part of the photo will be on the sides. The wrap is in this view's pixels.
 */
class CanvasOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var wrap = 0

    private val wrapPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.argb(WRAP_ALPHA, 255, 255, 255)
    }

    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = resources.displayMetrics.density
    }

    fun setWrap(wrap: Int) {
        this.wrap = wrap
        invalidate()
    }

    fun reset() {
        wrap = 0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (wrap <= 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        val band = wrap.toFloat()
        // Top and bottom bands span the full width; the side bands fill the height between them.
        canvas.drawRect(0f, 0f, w, band, wrapPaint)
        canvas.drawRect(0f, h - band, w, h, wrapPaint)
        canvas.drawRect(0f, band, band, h - band, wrapPaint)
        canvas.drawRect(w - band, band, w, h - band, wrapPaint)
        // The line where the front face ends and the wrap begins.
        canvas.drawRect(band, band, w - band, h - band, edgePaint)
    }

    companion object {
        private const val WRAP_ALPHA = 140
    }
}
