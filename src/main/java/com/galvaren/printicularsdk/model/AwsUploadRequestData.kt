/*
 * Holds the upload request fields: key, filename and checksum come from an Image, and the content
 * type is guessed from the local file's extension.
 */
package com.galvaren.printicularsdk.model

import android.webkit.MimeTypeMap
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.model.jsonapi.Image
import java.io.File

data class AwsUploadRequestData(
    val key: String?,
    val acl: String = "private",
    val contentType: String?,
    val checksum: String?,
    val name: String = "",
    val fileName: String?
) {
    companion object{
        private fun gatherFileType(file: File?): String {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(file?.path)
            val fileType = fileExtension?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
            }
            // Missing or empty types fall back to application/octet-stream, so contentType is
            // never null. For example, "a.jpg" gives image/jpeg.
            return (if (fileType.isNotNullOrEmpty()) fileType else null) ?: "application/octet-stream"
        }
        /**
         * A null image leaves key, fileName and checksum null.
         */
        fun create(image: Image?, file: File?): AwsUploadRequestData {
            return AwsUploadRequestData(
                key = image?.key,
                fileName = image?.filename,
                checksum = image?.checksum,
                contentType = gatherFileType(file)
            )
        }
    }
}
