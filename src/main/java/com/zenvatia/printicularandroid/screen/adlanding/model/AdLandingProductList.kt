/*
 * Products of one print service for an order type; other fields may be null.
 */
package com.zenvatia.printicularandroid.screen.adlanding.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

data class AdLandingProductList(
    val printServiceId: Int?,
    val printServiceName: String?,
    val products: List<IProduct>?,
    val orderType: OrderType
)
