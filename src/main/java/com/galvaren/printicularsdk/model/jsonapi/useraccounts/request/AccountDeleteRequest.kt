/*
 * Request body sent under the JSON:API type AnonymizeRequest, identifying the account only by its
 * email address.
 */
package com.galvaren.printicularsdk.model.jsonapi.useraccounts.request

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

@Type("AnonymizeRequest")
class AccountDeleteRequest {

    @JsonProperty("emailAddress")
    lateinit var emailAddress: String

    @Id
    var id: String? = null
}
