package com.galvaren.printicularsdk.model.jsonapi.base

import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType

import java.io.Serializable

/**
 * Serializable, so every implementation's fields must be serializable too. Every member may be
 * null, including the Boolean? flags.
 */
interface IPrintService : Serializable {
    /**
     * id and products are the only writable members; everything else is read-only through this
     * interface.
     */
    var id: String?
    val name: String?
    val displayName: String?
    var products: List<IProduct>?
    val fulfillmentType: FulfillmentType?
    val defaultCurrency: String?
    fun hasSmsNotifications(): Boolean?
    fun hasCoupons(): Boolean?

    /**
     * The maximum sum of prints allowed for this print service.
     *
     * @return printQuantityLimit
     */
    val printQuantityLimit: Int?

    /**
     * The maximum prints for each line item of a cart for this print service.
     *
     * @return printQuantityLimitPerLineItem
     */
    val printQuantityLimitPerLineItem: Int?

    /**
     * Whether clients may only display the prices returned by the server.
     *
     * @return doesEnforceRetailerPricing
     */
    fun doesEnforceRetailerPricing(): Boolean?

    /**
     * The default rectangle product ID of this print service.
     *
     * @return defaultRectangleProductId
     */
    fun getDefaultRectangleProductId(): String?

    /**
     * The default square product ID of this print service.
     *
     * @return defaultSquareProductId
     */
    fun getDefaultSquareProductId(): String?

    /**
     * Whether tax should be displayed for this print service.
     */
    fun shouldDisplayTax(): Boolean?

    /**
     * The meta data of this print service.
     *
     * @return metaData
     */
    fun getMetaData(): IPrintServiceMetaData?
}
