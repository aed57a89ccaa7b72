/*
 * Meta data of a transform type image, holding only its optional mobile part.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

interface IImageTransformTypeImageMetaData {
    val mobileMetaData: IImageTransformTypeImageMobileMetaData?
}
