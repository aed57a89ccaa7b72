package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * Met when the order's store sells one of the named products (by product code, or by the id of a
 * product it lists).
 */
class StoreHasProductRequirement(private val productCodes: List<String>) : Condition {
    override fun isMet(printicularOrder: PrinticularOrder): Boolean {
        val store = printicularOrder.store ?: return false
        return store.productCodes.orEmpty().any { productCodes.contains(it) } ||
            store.products.orEmpty().any { productCodes.contains(it.productCode) || productCodes.contains(it.id) }
    }
}
