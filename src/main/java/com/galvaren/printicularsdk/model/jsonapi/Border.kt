/*
 * Maps a border JSON object onto IBorder. Jackson writes the nullable private backing fields, and
 * the overridden members read them with defaults: 0 for size, width and height, NONE for the type
 * and false for the spine. The setters are private, so outside code cannot change the values.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import java.io.Serializable

class Border: IBorder, Serializable {

    @JsonProperty("size")
    private var sizeValue: Int? = null

    @JsonProperty("type")
    private var typeValue: String? = null

    @JsonProperty("width")
    private var widthValue: Int? = null

    @JsonProperty("height")
    private var heightValue: Int? = null

    @JsonProperty("spine")
    private var spine: Boolean? = null

    override

    var size: Int
        get() {
            return sizeValue ?: 0
        }
        private set(value) {
            sizeValue = value
        }

    override fun getType(): IBorder.BorderType {
        return try {
            // Upper-cases the raw text to match enum constant names, so "x" looks up constant "X".
            // A null type falls back to NONE, and a name with no matching constant throws
            // IllegalArgumentException, which is caught below and also gives NONE.
            enumValueOf(typeValue?.uppercase() ?: IBorder.BorderType.NONE.toString())
        } catch (e: IllegalArgumentException) {
            IBorder.BorderType.NONE
        }
    }

    override
    var width: Int
        get() {
            return widthValue ?: 0
        }
        private set(value) {
            widthValue = value
        }

    override
    var height: Int
        get() {
            return heightValue ?: 0
        }
        private set(value) {
            heightValue = value
        }

    /**
     * A missing spine flag reads as false.
     */
    override fun hasSpine(): Boolean {
        return spine ?: false
    }
}
