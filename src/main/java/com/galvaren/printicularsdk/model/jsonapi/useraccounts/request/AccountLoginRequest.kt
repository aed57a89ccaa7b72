/*
 * Login request body of type AccountLogin carrying device id, email address and password; all
 * three are lateinit and must be set before the request is serialized.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountLogin")
class AccountLoginRequest {

    @JsonProperty("deviceId")
    lateinit var deviceId: String

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @Id
    var id: String? = null

    @JsonProperty("password")
    lateinit var password: String
}
