/*
 * Holds a payment type and a client secret read from the key clientSecret. For IPayment, the
 * secret is returned as the Stripe customer secret, while getStripeCustomerId and
 * getStripeEthemeralKey always return null. Subclasses preset the type in their init blocks.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IPayment
import java.io.Serializable

open class V2Payment: Serializable, IPayment {
    @JsonProperty("clientSecret")
    private var secret: String? = null
    @JsonProperty("type")
    private var type: String? = null

    /**
     * Protected, so outside code sees the secret only through getStripeCustomerSecret.
     */
    protected fun getSecret() = secret
    protected fun setSecret(secret: String?) {
        this.secret = secret
    }

    fun setType(type: String?) {
        this.type = type
    }

    override fun getType() = type
    override fun getStripeCustomerId(): String? = null
    override fun getStripeCustomerSecret(): String? = secret
    override fun getStripeEthemeralKey(): String? = null
}
