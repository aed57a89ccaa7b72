package com.zenvatia.printicularandroid.screen.addphotos

/**
 * Layouts of the photo grid: equal cells, or a staggered grid keeping each photo's shape.
 */
enum class EnumPhotoGridLayout {
    GRID,
    STAGGERED
}
