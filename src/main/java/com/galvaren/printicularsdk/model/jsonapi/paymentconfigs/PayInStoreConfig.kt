/*
 * JSON:API resource of type pay_in_store that adds a service-fee flag and the key that goes with
 * it to the shared payment settings.
 */
package com.galvaren.printicularsdk.model.jsonapi.paymentconfigs

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("pay_in_store")
class PayInStoreConfig : PaymentConfiguration() {
    @Id
    var id: String? = null

    /**
     * Both setters here are private, so outside code can read these values but not assign them.
     */
    @JsonProperty("serviceFeePublishableKey")
    var serviceFeePublishableKey: String? = null
        private set

    @JsonProperty("serviceFee")
    var isServiceFee: Boolean = false
        private set
}
