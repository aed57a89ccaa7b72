package com.galvaren.core.models

/**
 * An image that the SDK's UploadManager can send to storage: either a local file or a remote
 * (http/https) location. The upload fills in the checksums and sets isUploaded.
 */
interface Uploadable {
    val id: String
    var sortOrder: Int
    val fileLocation: String
    val isLocalImage: Boolean
    val isRemoteImage: Boolean
    var checksum: String?
    var fileNameChecksum: String?
    var isUploaded: Boolean
    var pixelWidth: Int
    var pixelHeight: Int
    val sourceType: SourceTypeEnum
    val mimeType: String

    /**
     * True when the image is local and its file exists with content.
     */
    fun isLocalFileReady(): Boolean
}
