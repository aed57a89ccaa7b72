/*
 * Maps a JSON:API resource of type AnonymizeResponse onto an id and a success flag.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AnonymizeResponse")
class AccountDeleteResponse {
    @Id
    var id: String? = null

    /**
     * Java code reads this as isSuccess().
     */
    @JsonProperty("success")
    @get:JvmName("isSuccess")
    var success: Boolean = false

}
