package com.zenvatia.printicularandroid.model

/**
 * Special flows a product list can ask for; [flow] is the value the backend's product lists carry.
 */
enum class ProductListFlow(val flow: String) {
    LICENSING_PRODUCTS("licensing-products"),
    TMOBILE("t-mobile"),
    ZOMBIE("zombie"),
    PHOTO_BOOKS("photo-books"),
    CALENDAR("calendar")
}
