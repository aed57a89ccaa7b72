package com.zenvatia.printicularandroid.model

import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.utils.Md5Utils
import java.io.File

/**
 * An image rendered for one region of a template page (a placed photo or a text), uploaded with
 * the order. Its remote location is known before the upload, so the page's SVG can point at it:
 * it is where the upload will put the file (bucket, device id, file checksum and size).
 */
class ComponentImage(
    fileLocation: String?,
    val semanticKey: String?,
    val type: ComponentImageType,
    override var checksum: String?,
    mimeType: String?
) : PrimaryImage(fileLocation ?: "") {

    override val mimeType: String = mimeType ?: PNG_MIME_TYPE

    override val sourceType: SourceTypeEnum
        get() = SourceTypeEnum.LOCAL

    /**
     * Where the photo drawn into this image came from.
     */
    var originalSourceType: SourceTypeEnum? = null

    var remoteFileLocation: String? = null
        private set

    /**
     * Works out the upload's file name from the file's checksums and size and keeps the checksums,
     * so the upload uses the same name.
     */
    fun setRemoteFileLocation(s3Bucket: String, deviceId: String) {
        val file = File(fileLocation)
        val md5 = Md5Utils()
        if (checksum.isNullOrEmpty()) {
            checksum = md5.generateMd5(file)
        }
        if (fileNameChecksum.isNullOrEmpty()) {
            fileNameChecksum = md5.generateMd5UrlSafe(file)
        }
        remoteFileLocation = "https://$s3Bucket.s3.amazonaws.com/$deviceId/$fileNameChecksum-${file.length()}.${file.extension}"
    }

    companion object {
        private const val PNG_MIME_TYPE = "image/png"
    }
}
