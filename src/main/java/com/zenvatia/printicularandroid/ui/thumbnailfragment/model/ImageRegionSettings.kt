package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import java.io.Serializable

/**
 * Placement of a photo in an image region: the 3x3 transform (scale, skew, translation,
 * perspective) from the photo to the region, the photo, how it fills the region and its filter.
 */
class ImageRegionSettings(
    val scaleX: Float,
    val scaleY: Float,
    val skewX: Float,
    val skewY: Float,
    val translationX: Float,
    val translationY: Float,
    val perspective0: Float,
    val perspective1: Float,
    val perspective2: Float,
    val photo: Photo?,
    val displayType: DisplayType = DisplayType.CENTER_CROP,
    val filterType: FilterType? = null
) : Serializable
