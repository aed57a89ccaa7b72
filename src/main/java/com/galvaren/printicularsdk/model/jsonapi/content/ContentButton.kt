/*
 * Label and colors for one content button, read from text, backgroundColor and textColor; each is
 * null when absent.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class ContentButton: Serializable {
    @JsonProperty("text")
    val buttonText: String? = null

    @JsonProperty("backgroundColor")
    val buttonColor: String? = null

    @JsonProperty("textColor")
    val buttonTextColor: String? = null
}
