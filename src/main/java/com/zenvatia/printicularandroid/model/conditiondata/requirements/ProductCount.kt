package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * How many of the named products (by product code or id) the order holds, quantities added up.
 * With no names, every product counts.
 */
internal fun PrinticularOrder.countProducts(productCodes: List<String>?): Int =
    allV2LineItems.filter { lineItem ->
        val product = lineItem.product ?: return@filter false
        productCodes.isNullOrEmpty() || productCodes.contains(product.productCode) || productCodes.contains(product.id)
    }.sumOf { it.quantity }
