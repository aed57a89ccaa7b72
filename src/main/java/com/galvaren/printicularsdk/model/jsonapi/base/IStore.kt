package com.galvaren.printicularsdk.model.jsonapi.base

import com.galvaren.printicularsdk.model.jsonapi.FulfillmentType

import java.io.Serializable

/**
 * Serializable, so implementations must hold serializable fields. Nearly every member may be null.
 */
interface IStore : Serializable {
    var id: String?
    val distance: Double?
    fun setDistance(distance: Double)
    /**
     * May be null, so read fulfillmentType and currency from the store itself rather than through
     * printService.
     */
    val printService: IPrintService?
    val products: List<IProduct>?
    val name: String?
    val territory: ITerritory?
    val retailerStoreId: String?
    val latitude: Double?
    val longitude: Double?

    val mapUrl: String?

    val line1: String?

    val line2: String?

    val city: String?

    val state: String?

    val postalCode: String?

    val country: String?

    val countryCode: String?

    val defaultSquareProductId: String?

    val defaultRectangleProductId: String?

    val storeType: String?

    val retailerId: String?

    val phone: String?

    val note: String?

    val fulfillmentType: FulfillmentType?

    val estimatedPickupTime: String?

    val currency: String?

    var productCodes: Array<String>?
}
