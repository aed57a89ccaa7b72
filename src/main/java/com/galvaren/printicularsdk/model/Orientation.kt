package com.galvaren.printicularsdk.model

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Orientation of a line item's photo; the JSON uses the lowercase names.
 */
enum class Orientation {
    @JsonProperty("portrait")
    PORTRAIT,

    @JsonProperty("landscape")
    LANDSCAPE
}
