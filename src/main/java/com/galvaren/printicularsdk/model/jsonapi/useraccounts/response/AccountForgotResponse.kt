/*
 * Maps a JSON:API AccountForgotResponse resource onto an id, a success flag, an email address and
 * a device id.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountForgotResponse")
class AccountForgotResponse {
    @Id
    var id: String? = null

    @JsonProperty("success")
    @get:JvmName("isSuccess")
    var success: Boolean = false

    /**
     * Reading this before deserialization sets it throws UninitializedPropertyAccessException.
     */
    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @JsonProperty("deviceId")
    lateinit var deviceId: String
}
