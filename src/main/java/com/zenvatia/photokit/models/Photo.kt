package com.zenvatia.photokit.models

import android.net.Uri
import android.webkit.URLUtil
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.core.models.Uploadable
import java.io.File
import java.io.Serializable

/**
 * A photo picked from a source. Its uris are kept as strings so the photo can be written to a file
 * (Java serialization) and to JSON (the saved cart). A remote photo (http/https) may get a local
 * copy; from then on the local file is what gets uploaded. Two photos are equal when their ids are.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonIgnoreProperties(ignoreUnknown = true)
open class Photo() : Uploadable, Serializable {
    override var id: String = ""
    var uriString: String? = null
    var thumbnailUriString: String? = null
    var sourceTypeEnum: SourceTypeEnum = SourceTypeEnum.LOCAL
    override var mimeType: String = ""

    /**
     * A file:// uri of the local copy of this photo, if there is one.
     */
    var localFileUriString: String? = null
    var width: Int = 0
    var height: Int = 0
    override var checksum: String? = null
    override var fileNameChecksum: String? = null
    override var isUploaded: Boolean = false
    override var sortOrder: Int = 0
    var isMainPhoto: Boolean = false

    @get:JsonIgnore
    var downloadAttempts: Int = 0
        private set

    /**
     * A missing source counts as the device's; a missing MIME type as JPEG.
     */
    constructor(id: String, uri: Uri?, thumbnailUri: Uri?, sourceTypeEnum: SourceTypeEnum?, mimeType: String?) : this() {
        this.id = id
        this.uriString = uri?.toString()
        this.thumbnailUriString = thumbnailUri?.toString()
        this.sourceTypeEnum = sourceTypeEnum ?: SourceTypeEnum.LOCAL
        this.mimeType = mimeType ?: "image/jpeg"
    }

    @get:JsonIgnore
    val uri: Uri
        get() = Uri.parse(uriString ?: "")

    @get:JsonIgnore
    val thumbnailUri: Uri?
        get() = thumbnailUriString?.let { Uri.parse(it) }

    @get:JsonIgnore
    override val sourceType: SourceTypeEnum
        get() = sourceTypeEnum

    @get:JsonIgnore
    override var pixelWidth: Int
        get() = width
        set(value) {
            width = value
        }

    @get:JsonIgnore
    override var pixelHeight: Int
        get() = height
        set(value) {
            height = value
        }

    /**
     * The local copy's path when there is one, else the path of a file:// uri, else the uri itself.
     */
    @get:JsonIgnore
    override val fileLocation: String
        get() = localFilePath() ?: uriString.orEmpty()

    @get:JsonIgnore
    override val isRemoteImage: Boolean
        get() = URLUtil.isNetworkUrl(uriString)

    @get:JsonIgnore
    override val isLocalImage: Boolean
        get() = isRemoteImage.not()

    @JsonIgnore
    override fun isLocalFileReady(): Boolean {
        val path = localFilePath() ?: return false
        val file = File(path)
        return file.isDirectory.not() && file.exists() && file.length() > 0
    }

    /**
     * A remote photo is valid as long as it is remote; a local one only while its file is there.
     */
    @JsonIgnore
    fun isValid(): Boolean = isRemoteImage || isLocalFileReady()

    fun increaseDownloadAttempts() {
        downloadAttempts++
    }

    fun resetDownloadAttempts() {
        downloadAttempts = 0
    }

    private fun localFilePath(): String? {
        localFileUriString?.let { return Uri.parse(it).path }
        val photoUri = uri
        return if (photoUri.scheme == "file") photoUri.path else null
    }

    override fun equals(other: Any?): Boolean = other is Photo && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
