/*
 * Title, message, positive and negative button labels and a banner image for a message. Every
 * field is nullable and exposed read-only.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class MessageView : Serializable {
    @JsonProperty("title")
    val title: String? = null

    @JsonProperty("message")
    val message: String? = null

    @JsonProperty("buttonPositive")
    val buttonPositive : String? = null

    @JsonProperty("buttonNegative")
    val buttonNegative: String? = null

    @JsonProperty("bannerImage")
    val bannerImage: Image? = null
}
