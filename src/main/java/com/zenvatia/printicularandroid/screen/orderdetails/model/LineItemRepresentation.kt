/*
 * Mutable per-product row model: adapters merge line items into it by adding to quantity and
 * total, and addImage skips null images.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.model

import com.galvaren.printicularsdk.model.jsonapi.V2Image

data class LineItemRepresentation(
    var productName: String,
    var quantity: Int,
    var total: Double,
    var isAvailable: Boolean = true) {

    val images: ArrayList<V2Image> = arrayListOf()

    fun addImage(image: V2Image?) {
        image?.let { images.add(it) }
    }
}
