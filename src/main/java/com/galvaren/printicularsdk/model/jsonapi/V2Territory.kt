/*
 * Reads a territory resource: a public id, plus a name and country code that only Jackson sets and
 * callers read through ITerritory's getters.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.ITerritory
import java.io.Serializable

/**
 * JSON:API resource "Territory", the country a store or a content item belongs to.
 */
@Type("Territory")
class V2Territory : Serializable, ITerritory {
    @Id
    var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    /**
     * Stays null when the answer leaves the key out.
     */
    @JsonProperty("countryCode")
    private var countryCode: String? = null

    override fun getName(): String? = name

    override fun getCountryCode(): String? = countryCode
}
