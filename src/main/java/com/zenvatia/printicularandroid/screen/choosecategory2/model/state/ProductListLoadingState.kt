/*
 * States of the category grid: loading, loaded with its cells, optional left and right logos and
 * whether a back button shows, or failed with a title and a description.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2.model.state

import com.zenvatia.printicularandroid.screen.choosecategory2.model.ListItem

sealed class ProductListLoadingState {
    class Loading(val isLoading: Boolean = false) : ProductListLoadingState()

    class Loaded(
        val listItems: List<ListItem>,
        val leftLogo: String?,
        val rightLogo: String?,
        val showBackButton: Boolean = false
    ) : ProductListLoadingState()

    class Error(val title: String, val description: String) : ProductListLoadingState()
}
