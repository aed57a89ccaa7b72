package com.zenvatia.printicularandroid.model.conditiondata.tasks

/**
 * What accepting an upsell adds: the product in the order it goes with, the product to add, how
 * many, and whether the user's photo is used for it.
 */
class TaskAddProduct(
    val sourceProductId: String,
    val productId: String,
    val quantity: Int,
    val useUserImage: Boolean
)
