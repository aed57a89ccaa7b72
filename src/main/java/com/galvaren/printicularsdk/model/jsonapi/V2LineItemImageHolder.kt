/*
 * Holds a line item's original and processed image lists; both start null, and each setter stores
 * the list it is given.
 */
package com.galvaren.printicularsdk.model.jsonapi

import java.io.Serializable

class V2LineItemImageHolder: Serializable {
    private var original: List<V2LineItemImage>? = null
    private var processed: List<V2LineItemImage>? = null

    fun getOriginals() = original
    fun getProcessed() = processed

    fun setOriginals(originals: List<V2LineItemImage>) {
        original = originals
    }

    fun setProcessed(processed: List<V2LineItemImage>) {
        this.processed = processed
    }
}
