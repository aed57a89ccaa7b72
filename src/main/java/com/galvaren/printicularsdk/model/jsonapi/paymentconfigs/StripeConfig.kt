/*
 * JSON:API resource of type stripe that adds a publishable key to the shared payment settings. The
 * key is read-only outside the class.
 */
package com.galvaren.printicularsdk.model.jsonapi.paymentconfigs

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("stripe")
class StripeConfig : PaymentConfiguration() {
    @Id
    var id: String? = null

    @JsonProperty("publishableKey")
    var publishableKey: String? = null
        private set
}
