/*
 * Cross-sell banner content: title, body, action button text and URL, image and its alt text. All
 * are lateinit, so each throws when read before being set.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class CrossSell : Serializable {
    @JsonProperty("textTitle")
    lateinit var textTitle: String

    @JsonProperty("textBody")
    lateinit var textBody: String

    @JsonProperty("actionButtonText")
    lateinit var actionButtonText: String

    @JsonProperty("actionButtonUrl")
    lateinit var actionButtonUrl: String

    @JsonProperty("image")
    lateinit var image: Image

    @JsonProperty("imageAltText")
    lateinit var imageAltText: String
}
