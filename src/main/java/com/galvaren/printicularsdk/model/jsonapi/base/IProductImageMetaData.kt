package com.galvaren.printicularsdk.model.jsonapi.base

/**
 * Every flag is Boolean?, so null must be handled apart from false.
 */
interface IProductImageMetaData {
    val isFeature: Boolean?

    val locale: String?

    val isThumbnail: Boolean?

    val isPreview: Boolean?

    val photoBookMetaData: IPhotoBookImageMetaData?

    val mobileMetaData: IMobileMetaData?

    val productImageFrame: IProductImageFrame?
}
