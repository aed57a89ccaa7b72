/*
 * Base payment settings inherited by every subclass here: display name, enabled flag and image.
 * Outside code can read all three but not assign them.
 */
package com.galvaren.printicularsdk.model.jsonapi.paymentconfigs

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

open class PaymentConfiguration : Serializable {
    @JsonProperty("display_name")
    var displayName: String? = null
        private set

    /**
     * Defaults to true, so a configuration missing "enabled" counts as enabled.
     */
    @JsonProperty("enabled")
    var isEnabled = true
        private set

    @JsonProperty("image")
    var image: String? = null
        private set
}
