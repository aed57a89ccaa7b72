package com.zenvatia.photokit.models

/**
 * Kinds of cells in a photo grid: a photo, or the cell that asks for access to more photos.
 */
enum class ThumbnailListItemType {
    PHOTO,
    SELECT_PERMISSION
}
