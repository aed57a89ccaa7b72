package com.zenvatia.printicularandroid.screen.choosesize

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * What the creative controller's fragments (product category and product design selection) tell
 * the screen that hosts them.
 */
interface CreativeControllerFragmentCallbacks {
    /**
     * The fragment could not be shown and has taken itself off the back stack.
     */
    fun onCancel()

    /**
     * The user is done with the product: a new line item was added (isAdded) or an existing one
     * edited.
     */
    fun onProductAdded(orderItem: V2OrderItem, product: IProduct?, isAdded: Boolean)
}
