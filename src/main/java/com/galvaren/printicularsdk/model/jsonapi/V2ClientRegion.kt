/*
 * Models a "ClientRegion" resource: a named region with country codes, a user flow, and the print
 * services and product lists offered in it. The text getters and getCountryCodes replace null with
 * an empty value, and getUserFlow falls back to UserFlowType.UNKNOWN. The pickup and delivery
 * checks read the print service linked directly on each clientRegionPrintServices entry, not the
 * one reached through that entry's client print service.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegionPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegionProductList
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import java.io.Serializable

@Type("ClientRegion")
internal class V2ClientRegion : Serializable, IClientRegion {
    @Id
    var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("displayName")
    private var displayName: String? = null

    @JsonProperty("slug")
    private var slug: String? = null

    @JsonProperty("countryCodes")
    private var countryCodes: List<String>? = null

    @JsonProperty("userFlow")
    private var userFlow: UserFlowType? = null

    @JsonProperty("allCountries")
    private var allCountries: Boolean? = null

    @Relationship("defaultDeliveryPrintService")
    private var defaultDeliveryPrintService: V2ClientRegionPrintService? = null

    @Relationship("defaultPickupPrintService")
    private var defaultPickupPrintService: V2ClientRegionPrintService? = null

    @Relationship("clientRegionPrintServices")
    private var clientRegionPrintServices: List<V2ClientRegionPrintService>? = null

    @Relationship("clientRegionProductLists")
    private var clientRegionProductLists: List<V2ClientRegionProductList>? = null

    override fun getClientRegionPrintServices(): List<IClientRegionPrintService>? {
        return clientRegionPrintServices
    }

    override fun getClientRegionProductLists(): List<IClientRegionProductList>? {
        return clientRegionProductLists
    }

    /**
     * Copies the list into a new array on every call; a missing attribute gives an empty array,
     * not null.
     */
    override fun getCountryCodes(): Array<String> {
        return countryCodes?.toTypedArray() ?: arrayOf()
    }

    override fun getDefaultDeliveryPrintService(): IClientRegionPrintService? {
        return defaultDeliveryPrintService
    }

    override fun getDefaultPickupPrintService(): IClientRegionPrintService? {
        return defaultPickupPrintService
    }

    override fun getDisplayName(): String {
        return displayName ?: ""
    }

    override fun getName(): String {
        return name ?: ""
    }

    override fun getSlug(): String {
        return slug ?: ""
    }

    /**
     * Never returns null despite the nullable type, because a missing userFlow gives UNKNOWN.
     */
    override fun getUserFlow(): UserFlowType? {
        return userFlow ?: UserFlowType.UNKNOWN
    }

    /**
     * Returns true at the first entry whose print service has fulfillment type DELIVERY; a null or
     * empty list, or entries with no print service, give false. For example, entries of PICKUP, no
     * print service, then DELIVERY return true at the third.
     */
    override fun isDeliveryAvailable(): Boolean {
        clientRegionPrintServices?.let { clientRegionPrintServices ->
            if (clientRegionPrintServices.isEmpty()) return false
            clientRegionPrintServices.forEach {
                if (it.getPrintService()?.getFulfillmentType() == FulfillmentType.DELIVERY) {
                    return true
                }
            }
        }
        return false
    }

    override fun isForAllCountries(): Boolean {
        return allCountries ?: false
    }

    /**
     * Same scan as isDeliveryAvailable, but it matches PICKUP.
     */
    override fun isPickupAvailable(): Boolean {
        clientRegionPrintServices?.let { clientRegionPrintServices ->
            if (clientRegionPrintServices.isEmpty()) return false
            clientRegionPrintServices.forEach {
                if (it.getPrintService()?.getFulfillmentType() == FulfillmentType.PICKUP) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Counts the entries whose print service is PICKUP and answers true only for exactly one. One
     * pickup and two delivery entries give true, two pickup entries give false, and a null list
     * gives false. Delivery entries never change the count.
     */
    override fun isSingleRetailer(): Boolean {
        clientRegionPrintServices?.let { clientRegionPrintServices ->
            var retailerCount = if (clientRegionPrintServices.isEmpty()) 0 else
                clientRegionPrintServices.count {
                    it.getPrintService()?.getFulfillmentType() == FulfillmentType.PICKUP
                }
            return retailerCount == 1
        }
        return false
    }
}
