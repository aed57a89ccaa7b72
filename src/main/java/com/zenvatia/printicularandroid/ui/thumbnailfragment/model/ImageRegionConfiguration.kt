/*
 * Holds the editable placement state for one image region of a product template: scale, skew,
 * translation, three perspective values, photo, display type and filter. Each value is kept as a
 * nullable override, and its getter falls back to defaultImageSettings while the override is null.
 * currentSettings builds a snapshot of the resolved values. cloneKeepingOverrides produces a new
 * instance that keeps the raw overrides, nulls included. copy writes another instance's resolved
 * values into this one.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType

class ImageRegionConfiguration(
    templateVariant: ProductTemplateVariant?,
    imageRegion: ProductTemplateImageRegion?,
    componentImage: ComponentImage?,
    val displayBleed: DisplayBleed?,
    val isCover: Boolean = false,
    hasBeenEdited: Boolean,
    private val defaultImageSettings: ImageRegionSettings,
    scaleX: Float?,
    scaleY: Float?,
    skewX: Float?,
    skewY: Float?,
    translationX: Float?,
    translationY: Float?,
    perspective0: Float?,
    perspective1: Float?,
    perspective2: Float?,
    imageWidth: Float?,
    imageHeight: Float?,
    photo: Photo?,
    displayType: DisplayType?,
    filterType: FilterType?
) : ProductTemplateRegionConfiguration(templateVariant, imageRegion, componentImage) {
    /**
     * This is recomputed on every read from the fallback-aware getters; for the photo it passes
     * the stored override field rather than getPhoto().
     */
    val currentSettings get() = ImageRegionSettings(
        getScaleX(),
        getScaleY(),
        getSkewX(),
        getSkewY(),
        getTranslationX(),
        getTranslationY(),
        getPerspective0(),
        getPerspective1(),
        getPerspective2(),
        this.photo
    )
    /**
     * The getter returns null when the base region is absent or is not an image region; the setter
     * writes through to the base property, so viewWidth and viewHeight follow it.
     */
    var region: ProductTemplateImageRegion?
        get() = productTemplateRegion as? ProductTemplateImageRegion
        set(value) {
            productTemplateRegion = value
        }

    // Explicit overrides; a null value falls back to defaultImageSettings in the getters.
    private var scaleX: Float? = scaleX

    /**
     * With no override and a default scaleX of 1.5, this returns 1.5; after setScaleX(2f) it
     * returns 2f.
     */
    fun getScaleX(): Float {
        return scaleX ?: defaultImageSettings.scaleX
    }

    /**
     * Passing null clears the override, so later reads fall back to the default again.
     */
    fun setScaleX(scaleX: Float?) {
        this.scaleX = scaleX
    }

    private var scaleY: Float? = scaleY

    fun getScaleY(): Float {
        return scaleY ?: defaultImageSettings.scaleY
    }

    fun setScaleY(scaleY: Float?) {
        this.scaleY = scaleY
    }

    private var skewX: Float? = skewX

    fun getSkewX(): Float {
        return skewX ?: defaultImageSettings.skewX
    }

    fun setSkewX(skewX: Float?) {
        this.skewX = skewX
    }

    private var skewY: Float? = skewY

    fun getSkewY(): Float {
        return skewY ?: defaultImageSettings.skewY
    }

    fun setSkewY(skewY: Float?) {
        this.skewY = skewY
    }

    private var translationX: Float? = translationX

    fun getTranslationX(): Float {
        return translationX ?: defaultImageSettings.translationX
    }

    fun setTranslationX(translationX: Float?) {
        this.translationX = translationX
    }

    private var translationY: Float? = translationY

    fun getTranslationY(): Float {
        return translationY ?: defaultImageSettings.translationY
    }

    fun setTranslationY(translationY: Float?) {
        this.translationY = translationY
    }

    private var perspective0: Float? = perspective0

    fun getPerspective0(): Float {
        return perspective0 ?: defaultImageSettings.perspective0
    }

    fun setPerspective0(perspective: Float?) {
        perspective0 = perspective
    }

    private var perspective1: Float? = perspective1

    fun getPerspective1(): Float {
        return perspective1 ?: defaultImageSettings.perspective1
    }

    fun setPerspective1(perspective: Float?) {
        perspective1 = perspective
    }

    private var perspective2: Float? = perspective2

    fun getPerspective2(): Float {
        return perspective2 ?: defaultImageSettings.perspective2
    }

    fun setPerspective2(perspective: Float?) {
        perspective2 = perspective
    }

    /**
     * These have no fallback and stay null until they are set.
     */
    var imageWidth = imageWidth
    var imageHeight = imageHeight

    private var photo: Photo? = photo

    fun getPhoto(): Photo? {
        return photo ?: defaultImageSettings.photo
    }

    fun setPhoto(photo: Photo?) {
        this.photo = photo
    }

    /**
     * This is null when region is null; otherwise it is the region's width as a Float.
     */
    val viewWidth get() = region?.width?.toFloat()
    val viewHeight get() = region?.height?.toFloat()

    private var displayType: DisplayType? = displayType

    /**
     * The result is never null, and because the setter only accepts a non-null value, an override
     * cannot be cleared once it is set.
     */
    fun getDisplayType(): DisplayType = displayType ?: defaultImageSettings.displayType

    fun setDisplayType(displayType: DisplayType) {
        this.displayType = displayType
    }

    private var filterType: FilterType? = filterType

    /**
     * This can still be null when both the override and the default filter are null.
     */
    fun getFilterType(): FilterType? = filterType ?: defaultImageSettings.filterType

    fun setFilterType(filterType: FilterType?) {
        this.filterType = filterType
    }

    var hasBeenEdited = hasBeenEdited

    /**
     * Passing the raw private fields keeps null overrides null, so the new instance goes on
     * following the same defaultImageSettings rather than freezing the current resolved values.
     */
    fun cloneKeepingOverrides() = ImageRegionConfiguration(
        templateVariant = templateVariant,
        imageRegion = productTemplateRegion as? ProductTemplateImageRegion,
        componentImage = componentImage,
        displayBleed = displayBleed,
        isCover = isCover,
        hasBeenEdited = hasBeenEdited,
        defaultImageSettings = defaultImageSettings,
        scaleX = scaleX,
        scaleY = scaleY,
        skewX = skewX,
        skewY = skewY,
        translationX = translationX,
        translationY = translationY,
        perspective0 = perspective0,
        perspective1 = perspective1,
        perspective2 = perspective2,
        imageWidth = imageWidth,
        imageHeight = imageHeight,
        photo = photo,
        displayType = displayType,
        filterType = filterType
    )

    /**
     * This writes resolved values, so with a source scaleX override of null and a source default
     * of 1.5, this instance gets an explicit 1.5 and stops following its own defaults.
     * displayBleed, isCover and defaultImageSettings are vals and stay unchanged.
     */
    fun copy(imageRegionConfiguration: ImageRegionConfiguration) {
        hasBeenEdited = imageRegionConfiguration.hasBeenEdited
        setScaleX(imageRegionConfiguration.getScaleX())
        setScaleY(imageRegionConfiguration.getScaleY())
        setSkewX(imageRegionConfiguration.getSkewX())
        setSkewY(imageRegionConfiguration.getSkewY())
        setTranslationX(imageRegionConfiguration.getTranslationX())
        setTranslationY(imageRegionConfiguration.getTranslationY())
        setPerspective0(imageRegionConfiguration.getPerspective0())
        setPerspective1(imageRegionConfiguration.getPerspective1())
        setPerspective2(imageRegionConfiguration.getPerspective2())
        imageWidth = imageRegionConfiguration.imageWidth
        imageHeight = imageRegionConfiguration.imageHeight
        // The photo and filter can end up null here when the source has neither an override nor a
        // default for them.
        setPhoto(imageRegionConfiguration.getPhoto())
        setDisplayType(imageRegionConfiguration.getDisplayType())
        setFilterType(imageRegionConfiguration.getFilterType())
        // The region is overwritten as well, which also changes viewWidth and viewHeight, and it
        // is set to null when the source has no image region.
        region = imageRegionConfiguration.region
    }
}
