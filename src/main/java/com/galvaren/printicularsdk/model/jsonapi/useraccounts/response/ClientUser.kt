/*
 * Maps a JSON:API ClientUser resource onto an id, contact details, an optional login token and
 * orders.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.V2Order

@Type("ClientUser")
class ClientUser {
    @Id
    var id: String? = null

    @JsonProperty("name")
    lateinit var name: String

    @JsonProperty("phoneNumber")
    lateinit var phoneNumber: String

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    /**
     * The JSON key loginToken lands here and stays null when it is absent.
     */
    @JsonProperty("loginToken")
    var token: String? = null

    /**
     * JsonIgnore keeps this out of attribute mapping, so the list comes from the orders
     * relationship instead.
     */
    @JsonIgnore
    @Relationship("orders")
    lateinit var orders: List<V2Order>
}
