/*
 * Holds an optional image and text that Jackson fills from JSON fields, readable but not settable
 * from outside.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class ContentPrintService : Serializable {
    @field:JsonProperty("image")
    var image: Image? = null
        private set

    @field:JsonProperty("text")
    var text: String? = null
        private set
}
