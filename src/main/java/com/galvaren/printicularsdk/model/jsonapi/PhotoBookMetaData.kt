/*
 * Wraps the cover metadata of a photo book. cover is lateinit, so getCover throws if the JSON had
 * no cover object.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IPhotoBookMetaData
import java.io.Serializable

class PhotoBookMetaData : Serializable, IPhotoBookMetaData {
    @JsonProperty("cover")
    private lateinit var cover: CoverMetaData
    override fun getCover(): CoverMetaData = cover
}
