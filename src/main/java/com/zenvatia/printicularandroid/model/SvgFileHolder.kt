package com.zenvatia.printicularandroid.model

import com.galvaren.core.models.SourceTypeEnum

/**
 * The SVG file of a rendered template page, uploaded as the page's primary image.
 */
class SvgFileHolder(path: String) : PrimaryImage(path) {
    override var checksum: String? = null

    override val mimeType: String
        get() = "image/svg+xml"

    override val sourceType: SourceTypeEnum
        get() = SourceTypeEnum.LOCAL
}
