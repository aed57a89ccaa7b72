/*
 * Immutable snapshot of the list category screen: categories, the selected one, load phase,
 * delivery and pickup products, and the destination whose fetch triggers navigation once loaded.
 */
package com.zenvatia.printicularandroid.screen.choosecategory.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.CategoryListItem

data class ChooseCategoryUIState(
    val categories: List<CategoryListItem> = emptyList(),
    val selectedCategory: CategoryListItem? = null,
    val loadingState: LoadingState = LoadingState.IDLE,
    val standardProducts: List<IProduct> = emptyList(),
    val pickupProducts: List<IProduct> = emptyList(),
    val onNavigationEvent: ChooseCategoryDestination? = null
)
