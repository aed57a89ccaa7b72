/*
 * Models a "ClientTemplateTextFont" resource that describes a font for template text, delivered in
 * TTF and WOFF2 forms. The family, style, weight and URL getters read only the TTF entry and
 * return null when it is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import java.io.Serializable

@Type("ClientTemplateTextFont")
internal class V2ClientTemplateTextFont : Serializable, IFont {
    @Id
    var id: String? = null

    @JsonProperty("name")
    private var name: String? = null

    @JsonProperty("ttf")
    var ttfFont: Font? = null
        private set

    @JsonProperty("woff2")
    var woff2Font: Woff2Font? = null
        private set

    /**
     * Neither field is mapped from JSON. They start as false and null and change only through
     * setIsAvailable and setLocalPath, which callers use to record the font file's local state.
     */
    private var available = false

    private var localPathOfFile: String? = null

    override fun getFontFamily(): String? {
        return ttfFont?.fontFamily
    }

    override fun getFontStyle(): String? {
        return ttfFont?.fontStyle
    }

    override fun getFontUrl(): String? {
        return ttfFont?.fontUrl
    }

    override fun getFontWeight(): String? {
        return ttfFont?.fontWeight
    }

    override fun getLocalPath(): String? {
        return localPathOfFile
    }

    override fun getName(): String? {
        return name
    }

    override fun isAvailable(): Boolean {
        return available
    }

    override fun setIsAvailable(available: Boolean) {
        this.available = available
    }

    override fun setLocalPath(path: String?) {
        localPathOfFile = path
    }
}
