/*
 * Request body of type AccountForgot carrying a device id and email address plus a method field.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountForgot")
class AccountForgotRequest {

    @JsonProperty("deviceId")
    lateinit var deviceId: String

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @Id
    var id: String? = null

    /**
     * Private, so every request sends EmailCode unless changed inside this class.
     */
    @JsonProperty("method")
    private var method: String = "EmailCode"
}
