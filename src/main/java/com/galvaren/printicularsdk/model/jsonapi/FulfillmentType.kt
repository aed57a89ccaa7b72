/*
 * Two fulfillment speeds, each written in JSON in its lower-case form.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty

enum class FulfillmentType {
    @JsonProperty("quick")
    QUICK,

    @JsonProperty("slow")
    SLOW
}
