/*
 * Maps a JSON:API resource of type AccountReset onto an id plus two lateinit strings, a token and
 * a password.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountReset")
class AccountResetResponse {
    @Id
    var id: String? = null

    @JsonProperty("token")
    lateinit var token: String

    @JsonProperty("password")
    lateinit var password: String
}
