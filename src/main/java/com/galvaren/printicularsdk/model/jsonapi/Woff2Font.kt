/*
 * Extends Font with a "unicodeRange" list read from JSON; the rest of its data comes from Font.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Woff2Font: Font(), Serializable {

    @field:JsonProperty("unicodeRange")
    private var unicodeRange: List<String>? = null

    /**
     * Returns the stored list itself, or null when the JSON had no "unicodeRange".
     */
    fun getUnicodeRange(): List<String>? {
        return unicodeRange
    }
}
