package com.zenvatia.printicularandroid.util

import android.app.Activity
import android.content.Context
import android.graphics.Point
import kotlin.math.roundToInt

/**
 * Screen measures.
 */
object ScreenUtils {
    /**
     * Pixels on this screen for a size in dp.
     */
    fun getPxFormDp(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()

    /**
     * The size of the activity's window in pixels.
     */
    @JvmStatic
    fun getScreenDimensionsInPixels(activity: Activity): Point {
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        return Point(bounds.width(), bounds.height())
    }

    /**
     * The height of the status bar in pixels; 0 when the system does not define it.
     */
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }
}
