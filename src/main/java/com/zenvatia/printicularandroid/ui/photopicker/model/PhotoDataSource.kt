package com.zenvatia.printicularandroid.ui.photopicker.model

import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType

/**
 * What the picker shows of one photo source: its albums, the chosen album's photos, and whether
 * it is signed in, loading or failed.
 */
data class PhotoDataSource(
    val sourceType: EnumSourceType,
    val albums: List<Album> = emptyList(),
    val selectedAlbum: Album? = null,
    val photos: List<Photo>? = null,
    val isLoggedIn: Boolean = false,
    val isLoading: Boolean = false,
    val hasError: Boolean = false
)
