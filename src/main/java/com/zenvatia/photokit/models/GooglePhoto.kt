package com.zenvatia.photokit.models

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.galvaren.core.models.SourceTypeEnum
import com.zenvatia.photokit.models.googlephotos.QualityScore

/**
 * A photo picked in Google Photos. Its uri is the item's base URL, which Google lets expire; the
 * media item id is kept so the URL can be fetched again.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class GooglePhoto() : Photo() {
    var mediaItemId: String? = null
    var printScore: QualityScore? = null

    constructor(id: String, mediaItemId: String, baseUrl: Uri, mimeType: String) :
        this() {
        this.id = id
        this.mediaItemId = mediaItemId
        this.uriString = baseUrl.toString()
        this.thumbnailUriString = baseUrl.toString()
        this.sourceTypeEnum = SourceTypeEnum.GOOGLE
        this.mimeType = mimeType
    }
}
