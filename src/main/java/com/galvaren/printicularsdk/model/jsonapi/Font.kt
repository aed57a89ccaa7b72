/*
 * Holds font details from JSON, with the src key landing in fontUrl. The properties are read-only
 * outside the class and stay null when keys are missing.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

open class Font: Serializable {

    @JsonProperty("fontFamily")
    var fontFamily: String? = null
        private set

    @JsonProperty("fontWeight")
    var fontWeight: String? = null
        private set

    @JsonProperty("fontStyle")
    var fontStyle: String? = null
        private set

    @JsonProperty("src")
    var fontUrl: String? = null
        private set
}
