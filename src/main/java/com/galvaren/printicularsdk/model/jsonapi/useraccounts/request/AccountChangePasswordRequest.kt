/*
 * Request body of JSON:API type AccountChangePassword carrying the new password, which must be set
 * before serialization.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountChangePassword")
class AccountChangePasswordRequest {

    @Id
    var id: String? = null

    @JsonProperty("password")
    lateinit var password: String
}
