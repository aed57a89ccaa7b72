/*
 * States of loading a client's products: idle, loading, loaded with separate delivery and pickup
 * product lists, or failed with a title and description.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2.model.state

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

sealed class ClientLoadingState {
    class Idle : ClientLoadingState()

    class Loading : ClientLoadingState()

    class Loaded(
        val deliveryProductList: List<IProduct>,
        val pickupProductList: List<IProduct>
    ) : ClientLoadingState()

    class Error(val title: String, val description: String) : ClientLoadingState()
}
