package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvatia.printicularandroid.R

/**
 * Transparent layer over a thumbnail that outlines the regions of a template: a dashed grey line
 * for each region and a solid accent line for the selected one. Its touches are handled by the
 * listener ThumbnailViewHolder sets.
 */
class SelectionListenerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val rects = mutableListOf<Pair<RectF, Boolean>>()
    private val strokeWidth = 2 * resources.displayMetrics.density

    private val regionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.GRAY
        strokeWidth = this@SelectionListenerView.strokeWidth
        pathEffect = DashPathEffect(floatArrayOf(4 * strokeWidth, 2 * strokeWidth), 0f)
    }

    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.colorAccent)
        strokeWidth = 2 * this@SelectionListenerView.strokeWidth
    }

    /**
     * The rect is in this view's coordinates.
     */
    fun addRect(rect: RectF, selected: Boolean) {
        rects.add(rect to selected)
        invalidate()
    }

    fun resetView() {
        rects.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Selected outlines are drawn last so they stay on top of overlapping regions.
        rects.filter { !it.second }.forEach { canvas.drawRect(it.first, regionPaint) }
        rects.filter { it.second }.forEach { canvas.drawRect(it.first, selectedPaint) }
    }
}
