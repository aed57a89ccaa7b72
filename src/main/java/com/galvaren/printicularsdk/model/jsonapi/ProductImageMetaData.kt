/*
 * Carries the per-image metadata object parsed from JSON: frame, mobile and photo-book
 * sub-objects, three flags and a locale. Public setters let code such as ProductImage build or
 * change the metadata. The interface getters hand back the same fields under their interface
 * types.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IMobileMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IPhotoBookImageMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageMetaData
import java.io.Serializable

class ProductImageMetaData: Serializable, IProductImageMetaData {

    @JsonProperty("frame")
    private var frame: ProductImageFrame? = null

    @JsonProperty("mobile")
    private var mobileMetaData: MobileMetaData? = null

    /**
     * The three flags default to false and the locale to "en-US", so these values stand whenever
     * the JSON omits the key.
     */
    @JsonProperty("feature")
    private var isFeature = false

    @JsonProperty("photoBook")
    private var photoBookMetaData: PhotoBookImageMetaData? = null

    @JsonProperty("preview")
    private var isPreview = false

    @JsonProperty("thumbnail")
    private var isThumbnail = false

    @JsonProperty("locale")
    private var locale = "en-US"
    override fun getLocale(): String? = locale

    /**
     * Returns the same field as getProductImageFrame, but typed as ProductImageFrame rather than
     * the interface.
     */
    fun getFrame(): ProductImageFrame? {
        return frame
    }

    fun setFrame(frame: ProductImageFrame) {
        this.frame = frame
    }

    fun setMobileMetaData(mobileMetaData: MobileMetaData) {
        this.mobileMetaData = mobileMetaData
    }

    fun setPhotoBookMetaData(photoBookMetaData: PhotoBookImageMetaData) {
        this.photoBookMetaData = photoBookMetaData
    }

    fun setFeature(isFeature: Boolean) {
        this.isFeature = isFeature
    }

    fun setPreview(isPreview: Boolean) {
        this.isPreview = isPreview
    }

    fun setThumbnail(isThumbnail: Boolean) {
        this.isThumbnail = isThumbnail
    }

    override fun getProductImageFrame(): IProductImageFrame? {
        return frame
    }

    override fun getMobileMetaData(): IMobileMetaData? {
        return mobileMetaData
    }

    override fun getPhotoBookMetaData(): IPhotoBookImageMetaData? {
        return photoBookMetaData
    }

    /**
     * Declared nullable by the interface, yet never returns null because the backing field is a
     * non-null boolean; the same holds for isPreview and isThumbnail.
     */
    override fun isFeature(): Boolean? {
        return isFeature
    }

    override fun isPreview(): Boolean? {
        return isPreview
    }

    override fun isThumbnail(): Boolean? {
        return isThumbnail
    }
}
