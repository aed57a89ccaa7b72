/*
 * Pairs an optional Condition with an optional MessageView; each stays null when its JSON key is
 * missing.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class PickupWarning : Serializable {
    @JsonProperty("condition")
    val condition: Condition? = null

    @JsonProperty("messageView")
    val messageView: MessageView? = null
}
