/*
 * Maps a card JSON object onto ICard. folded defaults to false when missing, and border exposes
 * the deserialized Border through the interface type; it is null when the key is absent.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import com.galvaren.printicularsdk.model.jsonapi.base.ICard
import java.io.Serializable

class Card : ICard, Serializable {

    @JsonProperty("folded")
    private var folded: Boolean? = null

    @JsonProperty("border")
    private var borderValue: Border? = null

    override fun isFolded(): Boolean {
        return folded ?: false
    }

    override val border: IBorder?
        get() {
            return borderValue
        }
}
