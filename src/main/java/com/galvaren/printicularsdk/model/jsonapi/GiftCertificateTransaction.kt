/*
 * A JSON:API resource of type gift_certificate_transaction. Its id comes from the @Id field, and
 * its amount is read-only outside the class and null when the attribute is missing.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IGiftCertificateTransaction
import java.io.Serializable

@Type("gift_certificate_transaction")
class GiftCertificateTransaction: IGiftCertificateTransaction, Serializable {

    @Id
    var id: String? = null

    @JsonProperty("amount")
    override var amount: Double? = null
        private set
}
