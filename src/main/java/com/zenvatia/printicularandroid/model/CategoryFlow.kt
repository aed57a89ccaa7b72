/*
 * Lists the five flows a category can follow, with no data attached.
 */
package com.zenvatia.printicularandroid.model

enum class CategoryFlow {
    DEFAULT,
    PHOTO_BOOKS,
    PRODUCT_FIRST,
    PRODUCT_PROMO,
    AD_LANDING_PROMO
}
