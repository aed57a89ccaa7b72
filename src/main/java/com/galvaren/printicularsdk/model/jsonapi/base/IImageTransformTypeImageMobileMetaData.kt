/*
 * Mobile meta data of a transform type image: one non-null loading-indicator flag.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

interface IImageTransformTypeImageMobileMetaData {
    val isLoadingIndicator: Boolean
}
