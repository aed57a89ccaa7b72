/*
 * Request body of type AccountConfirm pairing a token with a password; both are lateinit and must
 * be set before serializing.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountConfirm")
class AccountConfirmRequest {

    @Id
    var id: String? = null

    @JsonProperty("password")
    lateinit var password: String

    @JsonProperty("token")
    lateinit var token: String
}
