package com.zenvatia.printicularandroid.model.conditiondata.viewdata

import androidx.annotation.ColorRes

/**
 * What an upsell offer shows: title and button text with their colours, the background, and how the
 * product thumbnail is drawn.
 */
class UpsellViewData(
    val title: String,
    @ColorRes val titleColorRes: Int,
    val buttonText: String,
    @ColorRes val buttonTextColorRes: Int,
    @ColorRes val buttonColorRes: Int,
    val thumbnailDisplayType: ThumbnailDisplayType
)
