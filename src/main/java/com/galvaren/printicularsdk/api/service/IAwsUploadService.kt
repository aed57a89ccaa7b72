package com.galvaren.printicularsdk.api.service

import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.model.jsonapi.Image
import java.io.File

/**
 * Uploads one photo file to the S3 bucket's accelerate endpoint,
 * `POST https://<bucketName>.s3-accelerate.amazonaws.com`, as multipart/form-data: the non-null
 * fields key, Content-Type, content-md5 (checksum), name, filename, then the part `file` named
 * filePartName. The answer carries only status, headers and raw bytes.
 */
interface IAwsUploadService {
    suspend fun uploadToAwsUsingAccelerate(
        bucketName: String?,
        key: String?,
        contentType: String?,
        checksum: String?,
        name: String?,
        filename: String?,
        filePartName: String?,
        fileContentType: String?,
        file: File?
    ): CronetResponse<Image?>
}
