package com.zenvatia.printicularandroid.screen.productpromo.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.content.ContentDialog
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType

/**
 * The promoted product, the content dialog that presents it, the screen title (the product list's
 * display name) and the product's default image transform; all empty while loading.
 */
data class ProductPromoUiState(
    val isLoading: Boolean = false,
    val product: IProduct? = null,
    val content: ContentDialog? = null,
    val title: String? = null,
    val transform: ImageTransformType? = null
)
