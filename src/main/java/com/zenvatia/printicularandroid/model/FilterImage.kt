package com.zenvatia.printicularandroid.model

import com.galvaren.core.models.SourceTypeEnum

/**
 * A photo with a filter applied (by the app or by the backend's image transform), uploaded in place
 * of the photo.
 */
class FilterImage(
    fileLocation: String,
    override var checksum: String?,
    override val mimeType: String
) : PrimaryImage(fileLocation) {

    override val sourceType: SourceTypeEnum
        get() = SourceTypeEnum.FILTER_IMAGE
}
