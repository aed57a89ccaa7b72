package com.galvaren.printicularsdk.model.jsonapi.base

import com.galvaren.printicularsdk.model.enums.TransformStatus

/**
 * State of a transform: retryAfter is the number of seconds to wait before polling again.
 */
interface IImageTransformUploadResponse {
    val imageUrl: String?
    val outputUrl: String?
    val presignedThumbnailUrl: String?
    val retryAfter: Int?
    val status: TransformStatus?
}
