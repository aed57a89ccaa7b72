/*
 * JSON:API request body that asks to resume an account for a device.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountResume")
class AccountResumeRequest {
    @Id
    var id: String? = null

    /**
     * deviceId is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    @JsonProperty("deviceId")
    lateinit var deviceId: String
}
