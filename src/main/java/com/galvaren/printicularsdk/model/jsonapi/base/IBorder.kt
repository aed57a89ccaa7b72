package com.galvaren.printicularsdk.model.jsonapi.base

/**
 * Border of a card product. Sizes are in pixels.
 */
interface IBorder {
    val size: Int
    val width: Int
    val height: Int

    fun getType(): BorderType

    fun hasSpine(): Boolean

    /**
     * Constant names are the upper-cased JSON "type"; a type without a constant reads as NONE.
     */
    enum class BorderType {
        NONE
    }
}
