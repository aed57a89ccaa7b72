package com.zenvatia.photokit.network

import com.zenvatia.photokit.models.googlephotos.MediaItem
import com.zenvatia.photokit.models.googlephotos.PhotoPickerSession
import com.zenvatia.photokit.models.googlephotos.PickerMediaItemListResult

/**
 * Calls of the Google Photos Picker API (and the media item lookup of the Library API).
 */
interface IGooglePhotosApiService {
    suspend fun createSession(accessToken: String): PhotoPickerSession

    suspend fun getMediaList(
        accessToken: String,
        sessionId: String?,
        pageSize: Int,
        pageToken: String?,
    ): PickerMediaItemListResult

    suspend fun getPhoto(mediaId: String, accessToken: String): MediaItem

    suspend fun pollSession(accessToken: String, sessionId: String): PhotoPickerSession
}
