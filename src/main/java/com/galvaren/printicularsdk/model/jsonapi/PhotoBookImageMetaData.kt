/*
 * Stores an image's frame type as the raw JSON string and converts it on each read through
 * FrameType.fromString.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IPhotoBookImageMetaData
import java.io.Serializable

class PhotoBookImageMetaData : Serializable, IPhotoBookImageMetaData {

    @JsonProperty("frameType")
    private var frameTypeValue: String? = null

    override fun getFrameType(): FrameType {
        return FrameType.fromString(frameTypeValue)
    }

    /**
     * Takes any text. Text that names no frame type reads back as UNKNOWN instead of failing here.
     */
    fun setFrameType(frameType: String) {
        frameTypeValue = frameType
    }
}
