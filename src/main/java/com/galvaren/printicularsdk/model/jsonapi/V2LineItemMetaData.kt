/*
 * Carries a line item's image data under the JSON key imageData; setImageData takes a list of the
 * interface type and stores it through an unchecked cast to the V2 element type.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IImageData
import com.galvaren.printicularsdk.model.jsonapi.base.ILineItemMetaData
import java.io.Serializable

class V2LineItemMetaData: Serializable, ILineItemMetaData {
    @JsonProperty("imageData")
    private var imageDataList: List<V2LineItemMetaDataImageData>? = null

    override fun setImageData(imageData: List<IImageData>) {
        imageDataList = imageData as List<V2LineItemMetaDataImageData>
    }
}
