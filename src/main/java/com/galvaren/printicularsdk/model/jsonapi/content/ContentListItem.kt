/*
 * Holds one list entry's icon and text, read from the JSON properties of the same names.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class ContentListItem: Serializable {

    @JsonProperty("icon")
    lateinit var icon: String

    @JsonProperty("text")
    lateinit var text: String
}
