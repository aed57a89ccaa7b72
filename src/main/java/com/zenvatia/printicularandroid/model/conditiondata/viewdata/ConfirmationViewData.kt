package com.zenvatia.printicularandroid.model.conditiondata.viewdata

import com.galvaren.printicularsdk.model.jsonapi.content.Image

/**
 * What a confirmation card shows: image, title and message with their colours, a link, and how the
 * thumbnail is drawn.
 */
data class ConfirmationViewData(
    val image: Image?,
    val title: String?,
    val titleColor: String?,
    val message: String?,
    val messageColor: String?,
    val link: String?,
    val thumbnailDisplayType: ThumbnailDisplayType
)
