/*
 * Holds one print service resource as parsed from a JSON:API document by the jsonapi-converter
 * library. @Type and @Id bind the resource type and id, and each @JsonProperty field takes the
 * attribute of that key. Callers read it through IPrintService, whose methods either return a
 * parsed field or, for defaults, limits and currency, return null. The product list is not among
 * the parsed attributes; it is attached afterwards through setProducts. Fields marked @Transient
 * are left out of Java serialization, so a copy made that way comes back with them null.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintServiceMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import java.io.Serializable

@Type("PrintService")
class V2PrintService : IPrintService, Serializable {
    @Id
    private var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("displayName")
    private var displayName: String? = null

    @JsonProperty("displayTax")
    private var displayTax: Boolean? = null

    @JsonProperty("fulfillmentType")
    private var fulfillmentType: FulfillmentType? = null

    /**
     * The JSON key is "hasCoupon" (singular). Both getHasCoupons and hasCoupons read this one
     * field.
     */
    @JsonProperty("hasCoupon")
    private var hasCoupons: Boolean? = null

    @JsonProperty("enableSmsNotification")
    private var smsNotifications: Boolean? = null

    @Transient
    @JsonProperty("enforceCurrency")
    private var enforceCurrency: Boolean? = null

    @Transient
    @JsonProperty("enforceRetailerPricing")
    private var enforceRetailerPricing: Boolean? = null

    @Transient
    @JsonProperty("enforceUserAddress")
    private var enforceUserAddress: Boolean? = null

    @JsonProperty("metaData")
    private var metaData: PrintServiceMetaData? = null

    @Transient
    private var products: List<IProduct>? = null

    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun getName(): String? {
        return name
    }

    override fun getDisplayName(): String? {
        return displayName
    }

    override fun getFulfillmentType(): FulfillmentType? {
        return fulfillmentType
    }

    fun getHasCoupons(): Boolean? {
        return hasCoupons
    }

    fun getSmsNotifications(): Boolean? {
        return smsNotifications
    }

    fun isEnforceCurrency(): Boolean? {
        return enforceCurrency
    }

    fun setEnforceCurrency(enforceCurrency: Boolean) {
        this.enforceCurrency = enforceCurrency
    }

    fun isEnforceRetailerPricing(): Boolean? {
        return enforceRetailerPricing
    }

    fun setEnforceRetailerPricing(enforceRetailerPricing: Boolean) {
        this.enforceRetailerPricing = enforceRetailerPricing
    }

    fun isEnforceUserAddress(): Boolean? {
        return enforceUserAddress
    }

    fun setEnforceUserAddress(enforceUserAddress: Boolean) {
        this.enforceUserAddress = enforceUserAddress
    }

    fun setHasCoupons(hasCoupons: Boolean) {
        this.hasCoupons = hasCoupons
    }

    fun setSmsNotifications(smsNotifications: Boolean) {
        this.smsNotifications = smsNotifications
    }

    override fun getProducts(): List<IProduct>? {
        return products
    }

    override fun setProducts(products: List<IProduct>?) {
        this.products = products
    }

    /**
     * Exposes the displayTax attribute, which is null when the document omits it.
     */
    override fun shouldDisplayTax(): Boolean? {
        return displayTax
    }

    /**
     * Returns the PrintServiceMetaData field widened to its interface, or null when it is absent.
     */
    override fun getMetaData(): IPrintServiceMetaData? {
        return metaData
    }

    /**
     * Always null for this type. The same holds for the rectangle id, both quantity limits and the
     * default currency below.
     */
    override fun getDefaultSquareProductId(): String? {
        return null
    }

    override fun getDefaultRectangleProductId(): String? {
        return null
    }

    override fun getPrintQuantityLimit(): Int? {
        return null
    }

    override fun getPrintQuantityLimitPerLineItem(): Int? {
        return null
    }

    /**
     * Reads the same field as getHasCoupons, reached through the interface.
     */
    override fun hasCoupons(): Boolean? {
        return hasCoupons
    }

    override fun hasSmsNotifications(): Boolean? {
        return smsNotifications
    }

    override fun getDefaultCurrency(): String? {
        return null
    }

    /**
     * Returns null regardless of the enforceRetailerPricing field. The parsed value is read
     * through isEnforceRetailerPricing.
     */
    override fun doesEnforceRetailerPricing(): Boolean? {
        return null
    }
}
