package com.galvaren.printicularsdk.model.jsonapi.useraccounts.response

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

/**
 * The token is null when the backend has no account to resume for the device.
 */
@Type("AccountResumeResponse")
class AccountResumeResponse {
    @Id
    var id: String? = null

    @JsonProperty("token")
    var token: String? = null
}
