package com.zenvatia.printicularandroid.screen.choosecategory2.model

import com.zenvatia.printicularandroid.model.CategoryListItem

/**
 * One cell of the category grid. The view model fills it from a backend product list (or from
 * the local category list); the grid cell reads it as id, title, description and image.
 */
data class ListItem(
    val productListKey: String,
    val productListDisplayName: String = "",
    val sortOrder: Int = 0,
    val sortOrderDisplayName: String = "",
    val productListImageIconUrl: String = "",
    val productListFlow: String? = null,
    val categoryListItem: CategoryListItem,
    val showForContentId: String? = null,
) {
    constructor(
        id: String,
        title: String? = null,
        description: String? = null,
        imageUri: String? = null,
        categoryListItem: CategoryListItem
    ) : this(
        productListKey = id,
        productListDisplayName = title ?: "",
        sortOrderDisplayName = description ?: "",
        productListImageIconUrl = imageUri ?: "",
        categoryListItem = categoryListItem
    )

    val id: String get() = productListKey

    // An empty value means none, so the cell falls back to the category's own name and image.
    val title: String? get() = productListDisplayName.ifEmpty { null }
    val description: String? get() = sortOrderDisplayName.ifEmpty { null }
    val imageUri: String? get() = productListImageIconUrl.ifEmpty { null }
}
