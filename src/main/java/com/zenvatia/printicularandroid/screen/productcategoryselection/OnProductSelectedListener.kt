/*
 * Callback for when the user picks a product in the product list.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

interface OnProductSelectedListener {
    fun onProductSelected(product: IProduct)
}
