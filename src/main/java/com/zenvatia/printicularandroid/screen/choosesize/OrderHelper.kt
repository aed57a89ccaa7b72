package com.zenvatia.printicularandroid.screen.choosesize

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.v2.PhotoFirstLineItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstLineItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * Line items of the cart's order items, one per product.
 */
object OrderHelper {

    /**
     * The line item the order item already has for this product, or null.
     */
    fun gatherLineItem(orderItem: V2OrderItem, product: IProduct): V2LineItem? {
        return orderItem.getLineItem(product)
    }

    /**
     * Adds a line item of quantity 1 for the product and returns it. An order item holds one line
     * item per product, so null is returned when the product already has one.
     */
    fun addNewLineItem(orderItem: V2OrderItem, product: IProduct): V2LineItem? {
        if (gatherLineItem(orderItem, product) != null) {
            return null
        }
        val lineItem = if (orderItem.isProductOrderItem) {
            ProductFirstLineItem(product)
        } else {
            PhotoFirstLineItem(product, null)
        }
        orderItem.addLineItem(lineItem)
        return lineItem
    }
}
