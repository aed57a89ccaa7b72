/*
 * Builds each photo source the first time its type is asked for and keeps it in a map, so every
 * later call for that type returns the same instance for the rest of the process. The photo checks
 * test only the runtime type and preview field, and need no source.
 */
package com.zenvatia.printicularandroid.util

import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoSource
import com.zenvatia.photokit.source.ApiPhotoSource
import com.zenvatia.photokit.source.LocalSource
import com.zenvatia.photokit.source.V2GooglePhotosSource
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType

/**
 * The photo sources of the app, one instance each for the whole process, and checks on photos.
 */
object PhotoKitUtils {
    /**
     * Holds one source per type. The map is not synchronized itself, so it must only be touched
     * through getSource.
     */
    private val sources = mutableMapOf<EnumSourceType, PhotoSource>()

    /**
     * Synchronized so that two threads asking for the same type at once cannot each build a
     * separate source.
     */
    @Synchronized
    fun getSource(sourceType: EnumSourceType): PhotoSource? = sources.getOrPut(sourceType) {
        when (sourceType) {
            EnumSourceType.LOCAL -> LocalSource()
            EnumSourceType.GOOGLE_PHOTOS -> V2GooglePhotosSource()
            EnumSourceType.WALL_ART -> ApiPhotoSource(BuildConfig.DESIGNER_PRINTS_PREFIX, BuildConfig.ART_PRINTS_GROUP_TYPE)
            EnumSourceType.COOKIE_DESIGNS -> ApiPhotoSource(BuildConfig.EDIBLE_PRINTS_PREFIX, BuildConfig.ART_PRINTS_COOKIES_GROUP_TYPE)
        }
    }

    /**
     * Null and every other photo type give false.
     */
    fun isPhotoDesignerPrint(photo: Photo?): Boolean = photo is DesignerPrintsPhoto

    /**
     * A designer-print photo with a null or empty preview URL also gives false.
     */
    @JvmStatic
    fun isApiPhotoAndHasPreview(photo: Photo?): Boolean = photo is DesignerPrintsPhoto && !photo.previewUrlString.isNullOrEmpty()
}
