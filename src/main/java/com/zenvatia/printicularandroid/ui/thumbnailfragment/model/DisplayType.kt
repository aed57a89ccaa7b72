package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

/**
 * How a photo fills its region: cropped to cover it, or fitted inside it.
 */
enum class DisplayType {
    CENTER_CROP,
    FIT_CENTER
}
