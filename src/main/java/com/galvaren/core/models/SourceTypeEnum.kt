package com.galvaren.core.models

/**
 * Where a photo comes from: the device, Google Photos, a designer template, a remote filter result
 * or the backend itself (a photo of an earlier order).
 */
enum class SourceTypeEnum {
    LOCAL,
    GOOGLE,
    API_PHOTO,
    FILTER_IMAGE,
    PRINTICULAR_SERVER
}
