package com.zenvatia.printicularandroid.screen.placeordernew.model

import com.galvaren.printicularsdk.model.jsonapi.base.IStore

/**
 * The pickup store shown on the place-order screen.
 */
object StoreInfoState {
    var store: IStore? = null
}
