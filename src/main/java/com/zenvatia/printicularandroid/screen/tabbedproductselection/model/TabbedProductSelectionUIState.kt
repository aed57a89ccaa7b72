package com.zenvatia.printicularandroid.screen.tabbedproductselection.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProductList

/**
 * Starts loading; the view model clears isLoading once the templates of every tab are known.
 * productList is the category's product list, whose child lists are the tabs.
 */
data class TabbedProductSelectionUIState(
    val isLoading: Boolean = true,
    val productListKey: String? = null,
    val productList: IProductList? = null
)
