package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

/**
 * The measured size of a view and the intrinsic size of the drawable it shows, in pixels. Both
 * are 0 before layout or without a drawable.
 */
class ViewSize(
    width: Int,
    height: Int,
    intrinsicWidth: Int,
    intrinsicHeight: Int
) {
    val viewWidth: Int = width
    val viewHeight: Int = height
    val drawableWidth: Int = intrinsicWidth
    val drawableHeight: Int = intrinsicHeight
}
