/*
 * Adapts V2 store and print-service models to their V1 counterparts. convertToV1Store copies the
 * V2 store's fields into a new Store and attaches those products of the given print service whose
 * codes the store lists. It then fills in the distance from the searched point.
 * findEquivalentPrintService looks up the V1 print service with the same id.
 */
package com.galvaren.printicularsdk.utils

import com.galvaren.printicularsdk.api.utils.GeneralUtils
import com.galvaren.printicularsdk.model.jsonapi.PrintService
import com.galvaren.printicularsdk.model.jsonapi.Product
import com.galvaren.printicularsdk.model.jsonapi.Store
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.Resource

fun V2Store.convertToV1Store(searchedLatitude: Double,
                                    searchedLongitude: Double,
                                    currentPrintService: PrintService): Store {
    return Store().apply {
        id = this@convertToV1Store.id
        type = "stores"
        retailerId = this@convertToV1Store.retailerId
        pickUpEta = this@convertToV1Store.estimatedPickUpTime
        // A print service id that is missing or not an integer, such as "abc", becomes -1.
        printServiceId = this@convertToV1Store.printService?.id?.toIntOrNull() ?: -1
        retailerStoreId = this@convertToV1Store.retailerStoreId
        address = this@convertToV1Store.lineOne
        latitude = this@convertToV1Store.latitude.toString()
        longitude = this@convertToV1Store.longitude.toString()
        city = this@convertToV1Store.city
        state = this@convertToV1Store.storeRegion
        // Only the name SLOW maps to SLOW; any other name, or no fulfillment type at all, becomes
        // QUICK.
        fulfillmentType = if (this@convertToV1Store.fulfillmentType?.name == "SLOW")
            Store.FulfillmentType.SLOW else Store.FulfillmentType.QUICK
        postcode = this@convertToV1Store.storePostCode
        phone = this@convertToV1Store.phone
        name = this@convertToV1Store.name
        active = 1

        // Products follow the order of the store's product codes, and the contains check keeps a
        // product that matches more than one code from being added twice; codes with no product in
        // the print service are dropped.
        val list = mutableListOf<Product>()
        for (productCode in this@convertToV1Store.productCodes) {
            for (product in currentPrintService.products) {
                if (product.productCode == productCode && !list.contains(product)) {
                    list.add(product)
                }
            }
        }

        // Computed from the searched coordinates and the store's own coordinates rather than
        // copied from the V2 store.
        distance = GeneralUtils.distanceMile(searchedLatitude, searchedLongitude, this@convertToV1Store.latitude, this@convertToV1Store.longitude)

        // An existing products relation is emptied and refilled; only when it is null is a new
        // HasMany built from the list.
        products?.clear()
        products?.addAll(list) ?: run {
            products = HasMany<Resource>().apply {
                for (product in list) {
                    add(product)
                }
            }
        }
    }
}

/**
 * Matches by id alone and returns the first match, or null when nothing matches or the list is
 * empty.
 */
fun V2PrintService.findEquivalentPrintService(printServices: List<PrintService>): PrintService? {
    for (ps in printServices) {
        if (ps.id == this.id) return ps
    }
    return null
}
