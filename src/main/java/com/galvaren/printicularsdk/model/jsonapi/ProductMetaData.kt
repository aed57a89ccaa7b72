/*
 * Maps the metadata object attached to a product: template, transformation, filter, orientation,
 * frame and cart settings, plus nested card, photo-book, mobile and render objects. Most getters
 * return their field as parsed, but a few convert on the way out. The default filter string
 * becomes a Filter, the template id becomes a string, and two separate frame flags collapse into
 * one answer. Nested objects are stored as concrete classes and exposed through their interfaces
 * where the interface asks for it.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.ICard
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProductMetaDataCart
import java.io.Serializable

class ProductMetaData: Serializable, IProductMetaData {

    /**
     * The JSON key differs from the field name here, as it does for "requireEditing". Renaming the
     * field does not change the key that is read.
     */
    @JsonProperty("productTemplateCategoryOverride")
    private var templateCategoryOverride: String? = null

    @JsonProperty("requireEditing")
    private var requiresEditing = false

    @JsonProperty("wrap")
    private var wrap: Int? = null

    @JsonProperty("defaultTransformationId")
    private var defaultTransformationId: String? = null

    /**
     * Kept as the raw string; getDefaultImageFilter maps it to a Filter on every call.
     */
    @JsonProperty("defaultImageFilter")
    private var defaultImageFilter: String? = null

    @JsonProperty("defaultProductTemplateId")
    private var defaultProductTemplateId: Int? = null

    @JsonProperty("backupTransformationId")
    private var backupTransformationId: String? = null

    @JsonProperty("ratioOverride")
    private var ratioOverride: String? = null

    @JsonProperty("orientationOverride")
    private var orientationOverride: OrientationOverride? = null

    @JsonProperty("enableImageFilters")
    private var enableImageFilters = false

    @JsonProperty("enableRemovalWarning")
    private var enableRemovalWarning = false

    /**
     * Two separate keys can mark a product as framed, and isWithFrame combines them.
     */
    @JsonProperty("frame")
    private var withFrame: Boolean? = null

    @JsonProperty("frameAndroidMultiRetailer")
    private var withFrameAndroidMultiRetailer: Boolean? = null

    @JsonProperty("cart")
    private var cart: ProductMetaDataCart? = null

    @JsonProperty("subCategoryId")
    private var subCategoryId: String? = null

    @JsonProperty("card")
    private var card: Card? = null

    @JsonProperty("photoBook")
    private var photoBookMetaData: PhotoBookMetaData? = null

    @JsonProperty("mobile")
    private var mobileMetaData: ProductMobileMetaData? = null

    @JsonProperty("render")
    private var productRender: ProductRender? = null

    override fun enableRemovalWarning(): Boolean {
        return enableRemovalWarning
    }

    override fun getSubcategoryId(): String? {
        return subCategoryId
    }

    override fun getTemplateCategoryOverride(): String? {
        return templateCategoryOverride
    }

    override fun requiresEditing(): Boolean {
        return requiresEditing
    }

    override fun getWrap(): Int? {
        return wrap
    }

    override fun getDefaultTransformationId(): String? {
        return defaultTransformationId
    }

    override fun getDefaultImageFilter(): Filter? {
        // Unknown or missing names give null. Matching is exact and case-sensitive, so "sepia"
        // yields SEPIA but "Sepia" yields null.
        return Filter.fromString(defaultImageFilter)
    }

    override fun getDefaultProductTemplateId(): String? {
        // Converts the stored number to text, so 42 becomes "42"; a missing id stays null.
        return defaultProductTemplateId?.toString()
    }

    override fun getBackupTransformationId(): String? {
        return backupTransformationId
    }

    override fun getRatioOverride(): String? {
        return ratioOverride
    }

    override fun getOrientationOverride(): OrientationOverride? {
        return orientationOverride
    }

    override fun imageFiltersEnabled(): Boolean {
        return enableImageFilters
    }

    /**
     * Never null: when both flags are absent, isWithFrame yields false.
     */
    override fun hasFrame(): Boolean? {
        return isWithFrame
    }

    override fun getCartMetaData(): IProductMetaDataCart? {
        return cart
    }

    override fun getCard(): ICard? {
        return card
    }

    fun setOrientationOverride(orientationOverride: OrientationOverride) {
        this.orientationOverride = orientationOverride
    }

    fun setPhotoBookMetaData(photoBookMetaData: PhotoBookMetaData) {
        this.photoBookMetaData = photoBookMetaData
    }

    fun setMobileMetaData(mobileMetaData: ProductMobileMetaData) {
        this.mobileMetaData = mobileMetaData
    }

    override fun getMobileMetaData(): ProductMobileMetaData? {
        return mobileMetaData
    }

    override fun getPhotoBookMetaData(): PhotoBookMetaData? {
        return photoBookMetaData
    }

    override fun getProductRender(): ProductRender? {
        return productRender
    }

    val isWithFrame: Boolean
        get() = withFrame == true || withFrameAndroidMultiRetailer == true

    enum class OrientationOverride {
        /**
         * Jackson reads and writes these constants as the lowercase strings "portrait" and
         * "landscape".
         */
        @JsonProperty("portrait")
        PORTRAIT,
        @JsonProperty("landscape")
        LANDSCAPE
    }

    /**
     * filterName is the string found in JSON, and fromString looks constants up by it.
     */
    enum class Filter constructor(val filterName: String) {
        BLACK_AND_WHITE("black_and_white"),
        HIGH_CONTRAST("high_contrast"),
        SEPIA("sepia"),
        WARM("warm"),
        COOL("cool"),
        SIMPLE_WARM("simple_warm"),
        SIMPLE_COOL("simple_cool"),
        BOOST("boost");

        companion object {
            @JvmStatic
            fun fromString(text: String?): Filter? {
                // Scans the constants in declaration order and returns the first whose name
                // matches. It returns null if none does, including for null input.
                return entries.firstOrNull { it.filterName == text }
            }
        }
    }


}
