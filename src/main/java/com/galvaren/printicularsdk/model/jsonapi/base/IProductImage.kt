package com.galvaren.printicularsdk.model.jsonapi.base

import com.fasterxml.jackson.databind.JsonNode

/**
 * metaData keeps the raw Jackson JsonNode; productImageMetaData is the typed form and can be
 * replaced.
 */
interface IProductImage {
    val id: String?
    val url: String?
    val thumbnailUrl: String?
    val width: Int?
    val height: Int?
    val mimeType: String?
    val hash: String?
    val metaData: JsonNode?
    var productImageMetaData: IProductImageMetaData?
    val productImageFrame: IProductImageFrame?
}
