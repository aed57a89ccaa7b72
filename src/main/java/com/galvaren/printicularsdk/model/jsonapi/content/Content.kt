/*
 * JSON:API resource of type Content. It links territories and print services as relationships and
 * holds cross-sell, notification, scheduling and display data as attributes. The lateinit String
 * and object fields throw UninitializedPropertyAccessException if read before being set.
 * Relationships and contentData stay null when absent. printServicesList and promoType are plain
 * accessors over printServices and contentType.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService

import java.io.Serializable

/**
 * Top-level resource for content
 */
@Type("Content")
class Content: Serializable {
    @Id var id: String? = null

    @Relationship("contentTerritories")
    val contentTerritories: List<ContentTerritory>? = null

    @JsonProperty("crossSell")
    lateinit var crossSell: CrossSell

    @JsonProperty("standardAppNotification")
    lateinit var appNotification: StandardAppNotification

    @Relationship("printServices")
    val printServices: List<V2PrintService>? = null

    /**
     * promoType reads and writes this field, so its getter also throws while contentType is unset.
     */
    @JsonProperty("contentType")
    lateinit var contentType: String

    @JsonProperty("name")
    lateinit var name: String

    @JsonProperty("startDate")
    lateinit var startDate: String

    @JsonProperty("endDate")
    lateinit var endDate: String

    @JsonProperty("timeZone")
    lateinit var timeZone: String

    @JsonProperty("content")
    val contentData: ContentData? = null

    val printServicesList: List<V2PrintService>?
        get() {
            return printServices
        }

    /**
     * Alias for contentType.
     * Get or set the contents content type
     */
    var promoType: String
        get() { return this.contentType }
        set(value) { this.contentType = value }
}
