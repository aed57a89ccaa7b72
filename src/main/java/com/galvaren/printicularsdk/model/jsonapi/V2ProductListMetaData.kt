/*
 * Holds the metadata object of a product list: category name, content ids, flow, template type, UI
 * and logo settings, each read from the JSON key listed on its field.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IProductListMetaData
import java.io.Serializable

class V2ProductListMetaData : IProductListMetaData, Serializable {
    @JsonProperty("categoryName")
    private var categoryName: String? = null

    @JsonProperty("contentId")
    private var contentId: String? = null

    @JsonProperty("displayLogo")
    private var displayLogo: Boolean? = null

    @JsonProperty("flow")
    private var flow: String? = null

    @JsonProperty("leftLogo")
    private var leftLogo: String? = null

    @JsonProperty("rightLogo")
    private var rightLogo: String? = null

    @JsonProperty("showForContentId")
    private var showForContentId: String? = null

    @JsonProperty("templateType")
    private var templateType: String? = null

    @JsonProperty("ui")
    private var ui: String? = null

    /**
     * Every getter returns its string as parsed, or null when the key is absent. No value is
     * checked or converted.
     */
    override fun getCategoryName(): String? = categoryName

    override fun getContentId(): String? = contentId

    override fun getFlow(): String? = flow

    override fun getLeftLogo(): String? = leftLogo

    override fun getRightLogo(): String? = rightLogo

    /**
     * Kept separate from contentId; this class does not compare the two.
     */
    override fun getShowForContentId(): String? = showForContentId

    override fun getTemplateType(): String? = templateType

    override fun getUi(): String? = ui
}
