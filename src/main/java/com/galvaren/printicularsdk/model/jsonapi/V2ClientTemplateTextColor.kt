/*
 * Maps one JSON:API color resource onto IColor: the resource id plus the hex and name attributes,
 * each left null when the answer omits it.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import java.io.Serializable

/**
 * JSON:API resource "ClientTemplateTextColor", a text color offered in the template editor.
 */
@Type("ClientTemplateTextColor")
class V2ClientTemplateTextColor : Serializable, IColor {
    @Id
    override var id: String? = null

    /**
     * The hex value stays the raw string from the answer and is not parsed here.
     */
    @JsonProperty("hex")
    override var hex: String? = null

    @JsonProperty("name")
    override var name: String? = null
}
