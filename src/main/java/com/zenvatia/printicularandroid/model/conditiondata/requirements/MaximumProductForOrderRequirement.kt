package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * Met when the order holds at most [quantity] of the named products.
 */
class MaximumProductForOrderRequirement(private val quantity: Int, private val productCodes: List<String>?) : Condition {
    override fun isMet(printicularOrder: PrinticularOrder): Boolean = printicularOrder.countProducts(productCodes) <= quantity
}
