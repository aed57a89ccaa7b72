package com.zenvatia.printicularandroid.service.imagepreloader

/**
 * Groups of images that can be preloaded: category images, product images, card template images.
 */
enum class PreloadType {
    PRODUCT_CATEGORY,
    PRODUCT,
    CARD_TEMPLATES
}
