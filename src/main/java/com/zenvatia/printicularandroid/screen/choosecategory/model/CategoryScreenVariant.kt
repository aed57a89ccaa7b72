package com.zenvatia.printicularandroid.screen.choosecategory.model

/**
 * NONE: no category screen, adding photos comes first. GRID: the category grid comes first.
 */
enum class CategoryScreenVariant {
    NONE,
    GRID
}
