/*
 * Maps a "Store" resource to IStore. Address, contact, location and fulfilment fields come from
 * JSON attributes, while the print service and territory come from relationships. Some JSON keys
 * differ from the field names: "storeAddress1" fills lineOne, and "storeRegion" is returned by
 * getState. Three fields are never read from JSON: countryCode, distance and products are set only
 * through setters after loading. Of these, distance and products are also transient, so Java
 * serialization drops them and they come back null.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.base.ITerritory
import java.io.Serializable
import kotlin.jvm.Transient

@Type(value = "Store")
class V2Store: IStore, Serializable {

    @field:Id
    private var id: String? = null

    @field:JsonProperty("name")
    private var name: String? = null

    @field:JsonProperty("retailerId")
    private var retailerId: String? = null

    @field:JsonProperty("retailerStoreId")
    private var retailerStoreId: String? = null

    @field:JsonProperty("currency")
    private var currency: String? = null

    @field:JsonProperty("note")
    private var note: String? = null

    /**
     * getLine1 and getLine2 return these two address lines.
     */
    @field:JsonProperty("storeAddress1")
    private var lineOne: String? = null

    @field:JsonProperty("storeAddress2")
    private var lineTwo: String? = null

    @field:JsonProperty("storePostCode")
    private var storePostCode: String? = null

    @field:JsonProperty("storeCity")
    private var city: String? = null

    @field:JsonProperty("storeRegion")
    private var storeRegion: String? = null

    /**
     * Excluded from JSON mapping; only setCountryCode fills it.
     */
    @JsonIgnore
    private var countryCode: String? = null

    @field:JsonProperty("storeCountry")
    private var country: String? = null

    @field:JsonProperty("phone")
    private var phone: String? = null

    /**
     * Held by reference: setProductCodes stores the caller's array and getProductCodes returns it
     * as-is, so writing to either array changes the store's codes.
     */
    @field:JsonProperty("productCodes")
    private var productCodes: Array<String>? = null

    @field:JsonProperty("longitude")
    private var longitude: Double? = null

    @field:JsonProperty("latitude")
    private var latitude: Double? = null

    @field:JsonProperty("staticMapUrl")
    private var mapUrl: String? = null

    /**
     * Read from a snake_case key, unlike the camelCase keys of the other attributes.
     */
    @field:JsonProperty("fulfillment_type")
    private var fulfillmentType: FulfillmentType? = null

    @field:JsonProperty("estimatedPickupTime")
    private var estimatedPickupTime: String? = null

    /**
     * Not part of the JSON; setDistance fills it after loading, and being transient it is not kept
     * across Java serialization.
     */
    @Transient
    @JsonIgnore
    private var distance: Double? = null

    /**
     * Only setProducts fills this list; getProducts hands out a fresh copy made with toList() on
     * each call.
     */
    @field:JsonIgnore
    @Transient
    private var products: List<out IProduct>? = null

    @field:Relationship(value = "printService")
    private var printService: V2PrintService? = null

    @field:Relationship(value = "territory")
    private var territory: V2Territory? = null

    override fun getCity(): String?  = city
    override fun getCountry(): String?  = country
    override fun getCountryCode(): String? = countryCode
    override fun getCurrency(): String? = currency
    /**
     * The two default product ids, and getStoreType further down, have no backing field and always
     * return null.
     */
    override fun getDefaultRectangleProductId(): String? = null
    override fun getDefaultSquareProductId(): String? = null
    override fun getDistance(): Double? = distance
    override fun getEstimatedPickupTime(): String? = estimatedPickupTime
    override fun getFulfillmentType(): FulfillmentType? = fulfillmentType
    override fun getId(): String?  = id
    override fun getLatitude(): Double? = latitude
    override fun getLine1(): String?  = lineOne
    override fun getLine2(): String?  = lineTwo
    override fun getLongitude(): Double? = longitude
    override fun getMapUrl(): String? = mapUrl
    override fun getName(): String?  = name
    override fun getNote(): String?  = note
    override fun getPhone(): String?  = phone
    override fun getPostalCode(): String?  = storePostCode
    override fun getPrintService(): IPrintService? = printService
    /**
     * Never null: a store with no codes yields an empty array.
     */
    override fun getProductCodes(): Array<String> = productCodes ?: emptyArray()
    override fun getProducts(): List<IProduct>? = products?.toList()
    override fun getRetailerId(): String? = retailerId
    override fun getRetailerStoreId(): String? = retailerStoreId
    override fun getState(): String?  = storeRegion
    override fun getStoreType(): String? = null
    override fun getTerritory(): ITerritory? = territory

    /**
     * Setters like this one take only non-null values, while setId and setDistance, which override
     * the interface, also accept null to clear the field.
     */
    fun setCity(city: String) {
        this.city = city
    }

    fun setCountry(country: String) {
        this.country = country
    }

    fun setCountryCode(countryCode: String) {
        this.countryCode = countryCode
    }

    fun setCurrency(currency: String) {
        this.currency = currency
    }

    override fun setDistance(distance: Double?) {
        this.distance = distance
    }

    override fun setId(id: String?) {
        this.id = id
    }

    fun setLatitude(latitude: Double) {
        this.latitude = latitude
    }

    fun setLongitude(longitude: Double) {
        this.longitude = longitude
    }

    fun setName(name: String) {
        this.name = name
    }

    fun setPhone(phone: String) {
        this.phone = phone
    }

    fun setPrintService(printService: V2PrintService) {
        this.printService = printService
    }

    override fun setProductCodes(codes: Array<String>) {
        this.productCodes = codes
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the copies
     * getProducts returns.
     */
    fun setProducts(products: List<IProduct>) {
        this.products = products
    }
}
