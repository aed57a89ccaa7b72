/*
 * Maps a "Version" resource to IVersion, holding only an id and a list of strings read from the
 * "blacklist" key.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IVersion
import java.io.Serializable

@Type(value = "Version")
class V2Version: Serializable, IVersion {
    @field:Id
    var id: String? = null

    @field:JsonProperty("blacklist")
    private var blackList: List<String>? = null

    /**
     * Never null: a missing list yields an empty one, and a present list is copied, so changes to
     * the result do not reach this object.
     */
    override fun getBlacklist(): List<String> = blackList?.toList() ?: emptyList()
}
