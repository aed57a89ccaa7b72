package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IMobileMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IPhotoBookImageMetaData
import java.io.Serializable

/**
 * The "mobile" part of a product image's meta data. Both stay null when their keys are absent.
 */
class MobileMetaData : Serializable, IMobileMetaData {
    @JsonProperty("thumbnail")
    private var thumbnail: Boolean? = null

    @JsonProperty("photoBook")
    private var photoBookMetaData: PhotoBookImageMetaData? = null

    override fun isThumbnail(): Boolean? = thumbnail

    override fun getPhotoBookMetaData(): IPhotoBookImageMetaData? = photoBookMetaData
}
