/*
 * Maps a "ProductTemplateGroupType" resource to IProductTemplateGroupType, holding an id, a group
 * type string and a name, each null when absent from the JSON.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IProductTemplateGroupType
import java.io.Serializable

@Type(value = "ProductTemplateGroupType")
class V2ProductTemplateGroupType: Serializable, IProductTemplateGroupType {

    /**
     * Public, unlike the other fields, and exposed through no interface getter in this class.
     */
    @field:Id
    var id: String? = null

    @field:JsonProperty("groupType")
    private var groupType: String? = null

    @field:JsonProperty("name")
    private var name: String? = null

    override fun getGroupType(): String? = groupType
    override fun getName(): String? = name
}
