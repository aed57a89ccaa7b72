/*
 * One image of a transform type; only id is non-null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

interface IImageTransformTypeImage {
    val id: String
    val hash: String?
    val mimeType: String?
    val thumbnailUrl: String?
    val url: String?
    val metaData: IImageTransformTypeImageMetaData?
}
