/*
 * Request body of type AccountVerifyCode sending a code with an email address, a usage string and
 * a method.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AccountVerifyCode")
class AccountVerifyCodeRequest {

    @JsonProperty("code")
    lateinit var code: String

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @Id
    var id: String? = null

    /**
     * The Kotlin name differs from the JSON key: usageMethod is written as usage.
     */
    @JsonProperty("usage")
    lateinit var usageMethod: String

    /**
     * Public and defaults to EmailCode; callers may replace it.
     */
    @JsonProperty("method")
    var method: String = "EmailCode"
}
