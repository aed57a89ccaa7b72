/*
 * Maps a JSON:API AccountRegisterResponse resource onto an id, a success flag, an email address
 * and a device id.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountRegisterResponse")
class AccountRegistrationResponse {
    @Id
    var id: String? = null

    /**
     * With no JvmName here, Java sees getSuccess() rather than isSuccess().
     */
    @JsonProperty("success")
    var success: Boolean = false

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @JsonProperty("deviceId")
    lateinit var deviceId: String
}
