/*
 * Maps the three fulfillment options to their lowercase JSON values through Jackson.
 */
package com.galvaren.printicularsdk.model.jsonapi.types

import com.fasterxml.jackson.annotation.JsonProperty

enum class FulfillmentType {
    @JsonProperty("pickup")
    PICKUP,

    @JsonProperty("delivery")
    DELIVERY,

    @JsonProperty("kiosk")
    KIOSK
}
