/*
 * Pairs a category with optional print service, wall-art, country and promotion values, each
 * defaulting to null.
 */
package com.zenvatia.printicularandroid.model

data class CategoryDeeplink (
    val category: CategoryListItem,
    val printServiceId: Int? = null,
    val wallArtOnly: Boolean? = null,
    val countryCode: String? = null,
    val promotionId: String? = null
)
