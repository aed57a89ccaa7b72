package com.galvaren.printicularsdk.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * Paging links of a JSON:API list answer, as absolute URLs. A missing link is null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Links : Serializable {
    @JsonProperty("next")
    var next: String? = null

    @JsonProperty("prev")
    var prev: String? = null

    @JsonProperty("last")
    var last: String? = null

    @JsonProperty("first")
    var first: String? = null
}
