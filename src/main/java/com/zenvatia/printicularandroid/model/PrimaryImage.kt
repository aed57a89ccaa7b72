package com.zenvatia.printicularandroid.model

import android.webkit.URLUtil

import com.galvaren.core.models.Uploadable
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType

import java.io.File
import java.io.Serializable
import java.util.UUID

abstract class PrimaryImage(private val primaryFileLocation: String) : Uploadable, Serializable {
    override var sortOrder: Int = 0
    /**
     * The id is random per instance, so two images of the same file get different ids.
     */
    override val id: String = UUID.randomUUID().toString()
    var filter: FilterType? = null
    var transformId: String? = null
    var photo: Photo? = null

    /**
     * The image location that was initialized to construct this instance. This does not guarantee
     * that an image is a local/remote image because the user can intentionally or accidentally
     * delete local files.
     */
    override val fileLocation: String
        get() = primaryFileLocation

    override val isLocalImage: Boolean
        get() = isRemoteImage.not()

    /**
     * Only http and https locations count as remote. Everything else, such as a content URI, is
     * treated as local.
     */
    override val isRemoteImage: Boolean
        get() = URLUtil.isNetworkUrl(fileLocation)

    override var fileNameChecksum: String? = null
    override var isUploaded: Boolean = false
    override var pixelWidth: Int = 0
    override var pixelHeight: Int = 0

    override fun isLocalFileReady(): Boolean {
        if (isLocalImage) {
            val file = File(fileLocation)
            // A local location that is not a real file path, or points to an empty file or a
            // directory, is not ready.
            return file.isDirectory.not() && file.exists() && file.length() > 0
        }
        return false
    }
}
