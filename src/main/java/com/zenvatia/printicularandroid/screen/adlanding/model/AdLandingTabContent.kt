/*
 * Content of one tab: texts with their colour strings, list items, banner and print service
 * images, and an optional product list; every field may be null.
 */
package com.zenvatia.printicularandroid.screen.adlanding.model

import com.galvaren.printicularsdk.model.jsonapi.content.ContentListItem
import com.galvaren.printicularsdk.model.jsonapi.content.Image

data class AdLandingTabContent(
    val name: String?,
    val tabTitle: String?,
    val title: String?,
    val titleColor: String?,
    val message: String?,
    val messageColor: String?,
    val listItems: List<ContentListItem>?,
    val bannerImage: Image?,
    val printServiceText: String?,
    val printServiceImage: Image?,
    val productList: AdLandingProductList?
)
