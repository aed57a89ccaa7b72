package com.galvaren.printicularsdk.model.jsonapi.base

/**
 * Body of a transform request or of a status poll: the photo's URL and, for a new request, the
 * transform to apply.
 */
interface IImageTransformUploadRequest {
    var uploadUrl: String?
    var imageTransformType: IImageTransformType?
}
