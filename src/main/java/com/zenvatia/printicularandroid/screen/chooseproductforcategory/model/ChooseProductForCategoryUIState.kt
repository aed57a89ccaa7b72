package com.zenvatia.printicularandroid.screen.chooseproductforcategory.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

/**
 * Starts loading with no products; the view model replaces it once the products are known.
 */
data class ChooseProductForCategoryUIState(
    val isLoading: Boolean = true,
    val availableProducts: List<IProduct> = listOf(),
    val selectedProduct: IProduct? = null
)
