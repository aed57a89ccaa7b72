/*
 * Maps a JSON:API AccountVerifyCodeResponse resource onto an id, a success flag and a token.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountVerifyCodeResponse")
class AccountVerifyCodeResponse {

    @Id
    var id: String? = null

    @JsonProperty("success")
    @get:JvmName("isSuccess")
    var success: Boolean = false

    /**
     * Deserialization must set this before any read.
     */
    @JsonProperty("token")
    lateinit var token: String
}
