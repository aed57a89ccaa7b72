/*
 * Calls the photo picker and photo library REST endpoints through the inherited executeCall,
 * passing the access token as a query parameter on every request. Each method builds its URL from
 * a base URL and a path, and decodes the body with the shared Jackson mapper. An unsuccessful
 * response throws the error built by createSdkError; otherwise the decoded body is returned. The
 * id in the session returned by createSession is what pollSession requires and what getMediaList
 * can take to list that session's picked items.
 */
package com.zenvatia.photokit.network

import com.galvaren.printicularsdk.api.service.BaseCronetService
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.extensions.createSdkError
import com.zenvatia.photokit.models.googlephotos.MediaItem
import com.zenvatia.photokit.models.googlephotos.PhotoPickerSession
import com.zenvatia.photokit.models.googlephotos.PickerMediaItemListResult
import org.chromium.net.CronetEngine
import java.util.concurrent.Executor

class GooglePhotosApiService(
    cronetEngine: CronetEngine,
    executor: Executor,
) : BaseCronetService(cronetEngine, executor), IGooglePhotosApiService {

    /**
     * Reuses the generator's mapper, so these models decode with the same configuration as the
     * rest of the SDK.
     */
    private val objectMapper = CronetServiceGenerator.objectMapper

    /**
     * POSTs with no request body (the Unit type argument) and returns the newly created session.
     */
    override suspend fun createSession(accessToken: String): PhotoPickerSession {
        val response = executeCall<Unit, PhotoPickerSession>(
            baseUrl = "https://photospicker.googleapis.com/v1/",
            path = "sessions",
            method = "POST",
            queries = mapOf(
                "access_token" to accessToken
            ),
            deserialize = { data -> objectMapper.readValue(data, PhotoPickerSession::class.java) }
        )

        if (response.isSuccessful.not()) {
            throw response.createSdkError()
        }

        return response.body!!
    }

    override suspend fun getMediaList(
        accessToken: String,
        sessionId: String?,
        pageSize: Int,
        pageToken: String?,
    ): PickerMediaItemListResult {
        val response = executeCall<Unit, PickerMediaItemListResult>(
            baseUrl = "https://photospicker.googleapis.com/v1/",
            path = "mediaItems",
            method = "GET",
            queries = listOfNotNull(
                "access_token" to accessToken,
                sessionId?.let { "sessionId" to it },
                "pageSize" to pageSize.toString(),
                pageToken?.let { "pageToken" to it }
            ).toMap(),
            deserialize = { data -> objectMapper.readValue(data, PickerMediaItemListResult::class.java) }
        )

        if (response.isSuccessful.not()) {
            throw response.createSdkError()
        }

        return response.body!!
    }

    /**
     * Fetches a single item by id from the library API rather than the picker API.
     */
    override suspend fun getPhoto(
        mediaId: String,
        accessToken: String,
    ): MediaItem {
        val response = executeCall<Unit, MediaItem>(
            baseUrl = "https://photoslibrary.googleapis.com/v1/",
            path = "mediaItems/$mediaId",
            method = "GET",
            queries = mapOf(
                "access_token" to accessToken
            ),
            deserialize = { data -> objectMapper.readValue(data, MediaItem::class.java) }
        )

        if (response.isSuccessful.not()) {
            throw response.createSdkError()
        }

        return response.body!!
    }

    /**
     * Re-reads a session's state, for example to check whether mediaItemsSet has become true.
     */
    override suspend fun pollSession(
        accessToken: String,
        sessionId: String,
    ): PhotoPickerSession {
        // The session id goes both into the path and into the query parameters.
        val response = executeCall<Unit, PhotoPickerSession>(
            baseUrl = "https://photospicker.googleapis.com/v1/",
            path = "sessions/$sessionId",
            method = "GET",
            queries = mapOf(
                "access_token" to accessToken,
                "sessionId" to sessionId
            ),
            deserialize = { data -> objectMapper.readValue(data, PhotoPickerSession::class.java) }
        )

        if (response.isSuccessful.not()) {
            throw response.createSdkError()
        }

        return response.body!!
    }

}
