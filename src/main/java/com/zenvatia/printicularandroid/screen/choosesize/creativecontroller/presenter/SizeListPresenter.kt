/*
 * Lists the products that can still be added to an order item and handles taps on them. The list
 * keeps products that pass the category rules and drops any already in the order item's line
 * items. It is rebuilt on creation, in addProduct and in updateValidCategoryList. A tap either
 * passes the product to onProductSelected for editing, or adds a line item, removes the row and
 * reports its old position, which may be followed by a default filter or default template
 * callback.
 */
package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.isFilteredImageProduct
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.CreativeControllerContract

class SizeListPresenter(
    private val analyticsTracker: AnalyticsTracker,
    private val orderItem: V2OrderItem,
    private val products: List<IProduct>,
    private val enableCreativeProductSelector: Boolean,
    private val selectedProductCategory: CategoryListItem?,
    private val onProductSelectedListener: (index: Int) -> Unit,
    private val sizeListener: (sizeCount: Int) -> Unit,
    private val onProductSelected: (IProduct) -> Unit,
    private val onFilterProductSelected: (lineItemPosition: Int) -> Unit,
    private val onDefaultTemplateProductSelected: (V2OrderItem, V2LineItem) -> Unit,
) : CreativeControllerContract.SizeListPresenter {

    /**
     * Backs bindView and getItemCount; calculateValidProducts always returns a mutable list, which
     * the cast in the click handler relies on.
     */
    private var validProducts: List<IProduct> = calculateValidProducts(orderItem, products, enableCreativeProductSelector, selectedProductCategory)

    override fun bindView(holder: CreativeControllerContract.SizeView, position: Int) {
        val product = this.validProducts[position]
        holder.setName(product)
        holder.setOnClickListener {
            // Products that need editing are handed over instead of being added directly
            if (product.productMetaData?.requiresEditing() == true || product.isFilteredImageProduct()) {
                onProductSelected(product)
            } else {
                // Taken before removal so onProductSelectedListener receives the row the product
                // occupied, e.g. tapping the third row reports 2.
                val index = validProducts.indexOf(product)
                (this.validProducts as MutableList).remove(product)

                val lineItem = OrderHelper.gatherLineItem(orderItem, product)
                // A line item is created, and the add logged, only when the order item has none
                // for this product yet.
                if (lineItem == null) {
                    OrderHelper.addNewLineItem(orderItem, product)
                    analyticsTracker.logAddToCart(product)
                }

                onProductSelectedListener(index)
                // A default filter wins: a product with both a default filter and a default
                // template only triggers onFilterProductSelected, passing its position in
                // orderItem.lineItems.
                if (product.productMetaData?.defaultImageFilter != null) {
                    val defaultImageFilterLineItem = orderItem.getLineItem(product)
                    val filterIndex = orderItem.lineItems.indexOf(defaultImageFilterLineItem)
                    onFilterProductSelected(filterIndex)
                } else if (product.productMetaData?.defaultProductTemplateId != null) {
                    orderItem.getLineItem(product)?.let { onDefaultTemplateProductSelected(orderItem, it) }
                }
            }
        }
    }

    /**
     * Reports the count to sizeListener on every call, not only when the list changes.
     */
    override fun getItemCount(): Int {
        val itemCount = validProducts.size
        sizeListener(itemCount)
        return itemCount
    }

    /**
     * Returns the product's position in the rebuilt list, or -1 if it is still in a line item or
     * fails the category filter.
     */
    override fun addProduct(product: IProduct): Int {
        validProducts = calculateValidProducts(orderItem, products, enableCreativeProductSelector, selectedProductCategory)
        return validProducts.indexOf(product)
    }

    override fun updateValidCategoryList() {
        validProducts = calculateValidProducts(orderItem, products, enableCreativeProductSelector, selectedProductCategory)
    }

    private fun calculateValidProducts(
        orderItem: V2OrderItem,
        products: List<IProduct>,
        enableCreativeProductSelector: Boolean,
        selectedProductCategory: CategoryListItem?,
    ): List<IProduct> {
        // With the selector on, a chosen category keeps products whose categoryId is in its
        // categoryIds; with no category ids only categoryId 1 passes. With the selector off,
        // category ids 1, 50 and 9 pass.
        val validProducts = if (enableCreativeProductSelector) {
            val selectedProductCategoryIds = selectedProductCategory?.categoryIds
            products
                .filter { product ->
                    if (selectedProductCategory != null && selectedProductCategoryIds != null) {
                        selectedProductCategoryIds.contains(product.categoryId)
                    } else {
                        product.categoryId == 1
                    }
                }
                .toMutableList()
        } else {
            products.filter { product -> product.category?.id?.toInt().let { it == 1 || it == 50 || it == 9 } }.toMutableList()
        }
        // remove selected products from the available product lineItems
        val usedProduct = orderItem.lineItems.mapNotNull { it.product }.filter { validProducts.contains(it) }
        validProducts.removeAll(usedProduct.toSet())
        return validProducts
    }
}
