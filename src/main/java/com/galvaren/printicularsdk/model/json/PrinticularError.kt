/*
 * Holds one entry from a JSON error body, with unknown keys ignored. The getters turn missing text
 * into fallbacks, so callers get usable text instead of null.
 */
package com.galvaren.printicularsdk.model.json

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.core.extensions.isNotNullOrEmpty

@JsonIgnoreProperties(ignoreUnknown = true)
class PrinticularError {

    @JsonProperty("code")
    var code: String? = null

    @JsonProperty("status")
    var status: String? = null

    @JsonProperty("title")
    var errorTitle: String? = null
        get() {
            // A missing or empty title reads back as an empty string, which the detail fallback
            // below relies on.
            return if(field.isNotNullOrEmpty()) { field } else { "" }
        }

    @JsonProperty("description")
    var description: String? = null

    @JsonProperty("detail")
    var detail: String? = null
        get() {
            return if(field.isNotNullOrEmpty()) { field } else {
                // Falls back first to description and then to the title getter. A body with only
                // title "Bad card" therefore yields detail "Bad card".
                if(description.isNotNullOrEmpty()) { description } else { errorTitle }
            }
        }
}
