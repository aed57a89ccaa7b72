package com.zenvatia.photokit.models

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateCategory

/**
 * A designer template shown as a photo: its image is the template's raster, and it remembers the
 * template it came from and the other variants of that template.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class DesignerPrintsPhoto() : Photo() {
    var originalTemplateUrl: String? = null
    var templateId: String? = null
    var previewUrlString: String? = null

    @get:JsonIgnore
    var templateCategories: List<ProductTemplateCategory> = emptyList()

    /**
     * Every usable variant of the template, this one included.
     */
    @get:JsonIgnore
    var relatedPhotos: List<Photo> = emptyList()

    constructor(
        id: String,
        src: Uri?,
        thumbnail: Uri?,
        templateUrl: String,
        templateId: String,
        sourceTypeEnum: SourceTypeEnum,
        mimeType: String
    ) : this() {
        this.id = id
        this.uriString = src?.toString()
        this.thumbnailUriString = thumbnail?.toString()
        this.originalTemplateUrl = templateUrl
        this.templateId = templateId
        this.sourceTypeEnum = sourceTypeEnum
        this.mimeType = mimeType
    }
}
