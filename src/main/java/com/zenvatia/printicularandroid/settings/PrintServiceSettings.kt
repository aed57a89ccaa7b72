package com.zenvatia.printicularandroid.settings

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Which fulfilment a country offers (pickup, delivery), the print services used for each, and
 * whether pickup is with a single retailer. Saved as JSON per country.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PrintServiceSettings @JsonCreator constructor(
    @JsonProperty("pickupAvailable") override val isPickupAvailable: Boolean,
    @JsonProperty("singleRetailer") override val isSingleRetailer: Boolean,
    @JsonProperty("preferredPickupPrintServiceId") override val preferredPickupPrintServiceId: Int?,
    @JsonProperty("deliveryAvailable") override val isDeliveryAvailable: Boolean,
    @JsonProperty("deliveryPrintServiceId") override val deliveryPrintServiceId: Int?
) : IPrintServiceSettings
