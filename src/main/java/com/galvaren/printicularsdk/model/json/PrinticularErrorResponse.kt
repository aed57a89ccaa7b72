/*
 * Wraps the "errors" array of a JSON error body; unknown keys are ignored, and the list stays null
 * when the key is absent.
 */
package com.galvaren.printicularsdk.model.json

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class PrinticularErrorResponse {

    @JsonProperty("errors")
    var printicularErrors: List<PrinticularError>? = null
}
