package com.zenvatia.printicularandroid.extensions

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.util.ProductUtils

fun V2OrderItem.getAvailableProductCategories(
    products: List<IProduct>,
    categoryIds: List<Int>,
    enableArtPrints: Boolean,
    enableCreativeSelector: Boolean,
    selectedProductCategory: CategoryListItem?
): List<ICategory> {

    // Products share one entry only when their categories compare equal as map keys.
    val allCategories = hashMapOf<ICategory, MutableList<IProduct>>()
    val availableNewCategories = mutableListOf<ICategory>()

    // Items that are not photo-first need a photo to offer any category; photo-first items
    // continue even when getPhoto returns null.
    if (this !is PhotoFirstOrderItem && getPhoto(null) == null) {
        return emptyList()
    }
    val orderItemPhoto = getPhoto(null)

    // A designer print item must hold a DesignerPrintsPhoto, or this cast throws.
    val productsFilteredByPhoto = if (isDesignerPrint) {
        ProductUtils.getDesignerPrintProducts(
            originalProducts = products,
            photo = orderItemPhoto as DesignerPrintsPhoto,
            enableArtPrints = enableArtPrints
        )
    } else {

        ProductUtils.getNonArtPrintProducts(products)
    }

    val shownCategoryIds = categoryIds.toMutableList().apply {
        // Add the photo print category ids, then drop those of the selected product category
        addAll(CategoryListItem.PHOTO_PRINTS.categoryIds)
        removeAll(selectedProductCategory?.categoryIds ?: emptyList())
    }

    // Build a dictionary of all unique ICategory (and sub-categories) along with the unique
    // list of products that fall within that category
    productsFilteredByPhoto.forEach { product ->
        product.category?.let { productCategory ->
            if (!allCategories.containsKey(productCategory)) {
                allCategories[productCategory] = mutableListOf()
            }

            val categoryProducts = allCategories[productCategory] ?: mutableListOf()
            categoryProducts.add(product)
            allCategories[productCategory] = categoryProducts
        }
    }

    // Get the product ids that currently exist in the product order item list
    val orderItemProductIds = mutableListOf<String?>()
    // Only distinct, non-null product ids with a quantity above zero count as already ordered.
    lineItems.forEach { orderProduct ->
        val productId = orderProduct.product?.id
        if (!orderItemProductIds.contains(productId) && orderProduct.quantity > 0 && productId != null) {
            orderItemProductIds.add(productId)
        }
    }

    // A category whose id is null is never in categoryIds, so it is hidden.
    allCategories.forEach { categoryPair ->
        val canShowCategory = shownCategoryIds.contains(categoryPair.key.id?.toInt())

        // If all the distinct products in that given category are already included in the current
        // order then we can exclude that category from being shown to the user
        val productList = categoryPair.value.mapNotNull { it.id }

        // A category whose products all lack ids gives an empty list, which containsAll accepts,
        // so it is hidden too.
        if (orderItemProductIds.containsAll(productList).not() && canShowCategory) {
            availableNewCategories.add(categoryPair.key)
        }
    }

    // Highest sortOrder first, with null counted as 0; sort orders 3, null, 7 come out as 7, 3,
    // null. Ties keep the hash map's undefined order.
    return availableNewCategories.sortedWith { previous, current ->
        val prevSortOrder = previous.sortOrder ?: 0
        val curSortOrder = current.sortOrder ?: 0
        curSortOrder.compareTo(prevSortOrder)
    }
}

fun V2OrderItem.generateDefaultPageConfiguration(lineItem : V2LineItem) {
    // An existing configuration is kept, and a null result from generation leaves the field null.
    if (lineItem.pageConfigurations == null) {

        lineItem.product?.let { product ->
            product.generateTemplatePageConfiguration(
                this,
                lineItem,
                photoOverride = getPhoto(lineItem.product)

            )?.let { pageConfig ->
                lineItem.pageConfigurations = mutableListOf(pageConfig)
            }
        }


    }
}

/**
 * Only products with a default filter get a configuration here.
 */
fun V2OrderItem.generatePageConfigurationForDefaultFilter(lineItem : V2LineItem?){
    lineItem?.let{
        it.product?.let{ prod->
            if(prod.getDefaultFilter() != null) {
                generateDefaultPageConfiguration(it)
            }
        }
    }
}
