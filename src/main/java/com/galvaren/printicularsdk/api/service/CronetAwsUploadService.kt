/*
 * Uploads a file to an S3 bucket's accelerate endpoint as a multipart/form-data POST assembled
 * from streamed pieces. uploadToAwsUsingAccelerate collects the non-null form fields.
 * buildMultipartRequestBody then turns the fields, file header, file bytes and closing boundary
 * into a chain of upload providers. The base class's executeRequest sends that chain without auth
 * headers. The chain is closed once the response arrives, and the raw reply is logged and returned
 * without parsing.
 */
package com.galvaren.printicularsdk.api.service

import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.api.utils.MultiUploadDataProvider
import com.galvaren.printicularsdk.model.jsonapi.Image

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

import kotlin.io.use
import kotlin.text.Charsets

import org.chromium.net.CronetEngine
import org.chromium.net.UploadDataProvider
import org.chromium.net.apihelpers.UploadDataProviders

class CronetAwsUploadService(cronetEngine: CronetEngine, executor: Executor) :
    BaseCronetService(cronetEngine, executor), IAwsUploadService {

    private fun buildMultipartRequestBody(
        boundary: String,
        parts: Map<String, String>?,
        contentType: String?,
        filePartName: String?,
        fileContentType: String?,
        file: File?
    ): UploadDataProvider {
        val dataProviders = mutableListOf<UploadDataProvider>()
        val crlf = "\r\n".toByteArray(Charsets.UTF_8)
        val boundaryLine = "--$boundary".toByteArray(Charsets.UTF_8)

        val finalBoundaryOut = ByteArrayOutputStream()

        parts?.takeIf { map -> map.isNotEmpty() }?.let { partsMap ->
            val partsOut = ByteArrayOutputStream()
            partsMap.forEach { (key, value) ->
                partsOut.write(boundaryLine)
                partsOut.write(crlf)
                partsOut.write("Content-Disposition: form-data; name=\"${key}\"".toByteArray(Charsets.UTF_8))
                partsOut.write(crlf)
                partsOut.write(crlf)
                partsOut.write(value.toByteArray(Charsets.UTF_8))
                partsOut.write(crlf)
            }
            dataProviders.add(UploadDataProviders.create(partsOut.toByteArray()))
        }
        file?.let {
            val imageBodyOut = ByteArrayOutputStream()
            imageBodyOut.write(boundaryLine)
            imageBodyOut.write(crlf)
            imageBodyOut.write("Content-Disposition: form-data; name=\"file\"; filename=\"${filePartName}\"".toByteArray(Charsets.UTF_8))
            imageBodyOut.write(crlf)
            fileContentType?.let {
                imageBodyOut.write("Content-Type: $fileContentType".toByteArray(Charsets.UTF_8))
                imageBodyOut.write(crlf)
            }
            imageBodyOut.write(crlf)
            dataProviders.add(UploadDataProviders.create(imageBodyOut.toByteArray()))
            // Creating the provider from the File lets Cronet read the file during upload rather
            // than copying it into a byte array here.
            dataProviders.add(UploadDataProviders.create(it))
            // This CRLF ends the file part before the closing boundary. Field parts already end
            // with CRLF, so it is only needed when a file is present.
            finalBoundaryOut.write(crlf)
        }
        // The closing delimiter is the boundary line followed by "--", which tells the server no
        // more parts follow.
        finalBoundaryOut.write(boundaryLine)
        finalBoundaryOut.write("--".toByteArray(Charsets.UTF_8))
        finalBoundaryOut.write(crlf)
        dataProviders.add(UploadDataProviders.create(finalBoundaryOut.toByteArray()))

        return MultiUploadDataProvider(dataProviders)
    }

    override suspend fun uploadToAwsUsingAccelerate(
        bucketName: String?,
        key: String?,
        contentType: String?,
        checksum: String?,
        name: String?,
        filename: String?,
        filePartName: String?,
        fileContentType: String?,
        file: File?
    ): CronetResponse<Image?> {
        val url = "https://${bucketName}.s3-accelerate.amazonaws.com"
        // A random UUID makes it unlikely that the boundary text appears inside the field values
        // or file bytes.
        val boundary = "Boundary${UUID.randomUUID()}"
        // buildMap keeps insertion order, so the fields are written in this order and always
        // before the file part. Null arguments produce no field at all.
        val parts = buildMap {
            key?.let {
                put("key", it)
            }
            contentType?.let {
                put("Content-Type", contentType)
            }
            checksum?.let {
                put("content-md5", it)
            }
            name?.let {
                put("name", it)
            }
            filename?.let {
                put("filename", it)
            }
        }
        val multipartProvider = buildMultipartRequestBody(
            boundary = boundary,
            parts = parts,
            contentType = contentType,
            filePartName = filePartName,
            fileContentType = fileContentType,
            file
        )
        // use closes the provider chain after executeRequest returns or throws, including on
        // timeout.
        multipartProvider.use {
            val requestHeader = mapOf("Content-Type" to "multipart/form-data; boundary=$boundary")
            // Passing withAuth = false means authHelper headers are never attached to this
            // request.
            val response = executeRequest(
                url = url,
                method = "POST",
                headers = requestHeader,
                provider = multipartProvider,
                withAuth = false
            )
            var responseBodyForLogging = "NONE"
            try {
                response.rawBody?.let { bodyBytes ->
                    responseBodyForLogging = String(bodyBytes, Charsets.UTF_8)
                }
            } catch (e: Exception) {
                responseBodyForLogging = "Error converting response body to string: ${e.message}"
            }
            val formattedHeaders =
                requestHeader.entries.joinToString("\n    - ", "\n    - ")
            // The request body is logged as null because it is a provider chain, not a byte array.
            HttpLogger.logNetworkCall(
                url,
                "POST",
                formattedHeaders,
                null,
                responseBodyForLogging,
                response
            )

            // No deserializer runs here, so the typed data slot stays null and callers get only
            // the status, headers and raw bytes.
            return CronetResponse(
                response.statusCode,
                response.statusMessage,
                response.headers,
                response.rawBody
            )
        }
    }
}
