/*
 * Optional ratio strings and category name, both null until set.
 */
package com.zenvatia.printicularandroid.screen.addphotos.model

data class WallArtFilter(
    val ratios: List<String>? = null,
    val categoryName: String? = null
)
