package com.zenvatia.printicularandroid.screen.choosecategory.model

/**
 * Where the category screen goes once the products of the chosen category are loaded.
 */
enum class ChooseCategoryDestination {
    DELIVERY,
    PICKUP
}
