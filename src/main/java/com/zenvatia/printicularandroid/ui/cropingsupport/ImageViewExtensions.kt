package com.zenvatia.printicularandroid.ui.cropingsupport

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import kotlin.math.max

/**
 * What the image view shows, as drawn on screen (matrix, filter and background included), at the
 * view's size. A view that has not been laid out gives a 1x1 bitmap.
 */
fun ImageView.toBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(max(width, 1), max(height, 1), Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    return bitmap
}
