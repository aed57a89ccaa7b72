/*
 * Holds up to three optional buttons, mapped from the positive, neutral and negative JSON keys;
 * any missing button stays null.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class ContentButtonGroup : Serializable {
    @JsonProperty("positive")
    val positiveButton : ContentButton? = null

    @JsonProperty("neutral")
    val neutralButton : ContentButton? = null

    @JsonProperty("negative")
    val negativeButton: ContentButton? = null
}
