package com.zenvatia.printicularandroid.model.conditiondata.viewdata

/**
 * How the thumbnail of a content card is shown.
 */
enum class ThumbnailDisplayType {
    PRODUCT_IMAGE_THUMBNAIL,
    FRAMED_USER_IMAGE,
    DEFAULT_USER_IMAGE
}
