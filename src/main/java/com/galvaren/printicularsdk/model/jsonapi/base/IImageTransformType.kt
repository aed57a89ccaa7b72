package com.galvaren.printicularsdk.model.jsonapi.base

/**
 * A remote image filter the backend can apply to a photo.
 */
interface IImageTransformType {
    var id: String?
    val name: String?
    val images: List<IImageTransformTypeImage>?
}
