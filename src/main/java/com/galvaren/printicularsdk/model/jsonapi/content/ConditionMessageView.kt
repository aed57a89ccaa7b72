/*
 * Pairs a Condition with the MessageView it governs. Both are lateinit, so reading either before
 * it is set throws.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class ConditionMessageView : Serializable {
    @JsonProperty("condition")
    lateinit var condition: Condition

    @JsonProperty("messageView")
    lateinit var messageView: MessageView
}
