/*
 * Registration request body of type AccountRegister carrying a device id and an email address.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountRegister")
class AccountRegisterRequest {

    @JsonProperty("deviceId")
    lateinit var deviceId: String

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @Id
    var id: String? = null

    /**
     * A private val, so every instance sends EmailCode as the method.
     */
    @JsonProperty("method")
    private val method: String = "EmailCode"
}
