/*
 * Groups the pay-in-store, no-payment and Stripe settings of a payment_config JSON:API resource
 * into typed configs.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IPaymentConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.NoPaymentConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PayInStoreConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig
import java.io.Serializable

@Type("payment_config")
class PaymentConfig: Serializable, IPaymentConfig {

    @Id
    var id: String? = null

    /**
     * All three configs are lateinit, so a response lacking one of these keys leaves that property
     * unset, and reading it throws UninitializedPropertyAccessException.
     */
    @JsonProperty("payInStore")
    override lateinit var payInStoreConfig: PayInStoreConfig

    @JsonProperty("noPayment")
    override lateinit var noPaymentConfig: NoPaymentConfig

    @JsonProperty("stripe")
    override lateinit var stripeConfig: StripeConfig
}
