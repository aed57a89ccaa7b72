/*
 * Turns a photo's placement in a book page region into the matrix values of the editor's region
 * settings and configuration. ImageRegionConfiguration builds the settings through
 * ImageRegionSettings, feeding the centring offset in as the initial translation. It then copies
 * the settings' matrix values into a new configuration marked unedited.
 */
package com.zenvatia.printicularandroid.screen.bookedit.presenter

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.DisplayType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionSettings
import kotlin.math.cos
import kotlin.math.sin

/*
 * The photo book editor describes a photo's place in its page region by scale, rotation (degrees)
 * and translation, split into the offset that centres the photo and the user's own move. The
 * region configurations keep the same placement as a 3x3 matrix in region units, with the photo's
 * size (normalizedWidth/Height) as the image size.
 */

internal fun ImageRegionSettings(
    scaleX: Float,
    scaleY: Float,
    rotation: Float,
    transX: Float,
    transY: Float,
    initTransX: Float,
    initTransY: Float,
    initRot: Float,
    initScale: Float,
    initImage: Photo,
    displayType: DisplayType
): ImageRegionSettings {
    // The total angle is the initial rotation plus the user's. Example: initRot 30 and rotation 60
    // give 90 degrees, so cos is 0 and sin is 1. With scale 1 and initScale 2, the first two
    // values become 0 and the next two become -2 and 2.
    val radians = Math.toRadians((initRot + rotation).toDouble())
    // Translation is the offset plus the user's move. The last three matrix values are fixed at 0,
    // 0 and 1, leaving no perspective.
    return ImageRegionSettings(
        (scaleX * initScale * cos(radians)).toFloat(),
        (scaleY * initScale * cos(radians)).toFloat(),
        (-scaleX * initScale * sin(radians)).toFloat(),
        (scaleY * initScale * sin(radians)).toFloat(),
        initTransX + transX,
        initTransY + transY,
        0f,
        0f,
        1f,
        initImage,
        displayType
    )
}

internal fun ImageRegionConfiguration(
    templateVariant: ProductTemplateVariant?,
    region: ProductTemplateImageRegion,
    componentImage: ComponentImage?,
    initFit: Boolean,
    initImageRegionSettings: ImageRegionSettings,
    scaleX: Float,
    scaleY: Float,
    rotation: Float,
    transX: Float,
    transY: Float,
    offsetX: Float,
    offsetY: Float,
    initRot: Float,
    initScale: Float,
    normalizedWidth: Float,
    normalizedHeight: Float,
    initImage: Photo,
    displayType: DisplayType,
    imageFilter: FilterType?
): ImageRegionConfiguration {
    // offsetX and offsetY become the initial translation, so the centring offset and the user's
    // move are added together.
    val settings = ImageRegionSettings(
        scaleX = scaleX, scaleY = scaleY, rotation = rotation, transX = transX, transY = transY,
        initTransX = offsetX, initTransY = offsetY, initRot = initRot, initScale = initScale,
        initImage = initImage, displayType = displayType
    )
    // hasBeenEdited starts false and displayBleed null. initImageRegionSettings is kept as the
    // default beside the current values, and initFit forces FIT_CENTER over the given display
    // type.
    return ImageRegionConfiguration(
        templateVariant = templateVariant,
        imageRegion = region,
        componentImage = componentImage,
        displayBleed = null,
        hasBeenEdited = false,
        defaultImageSettings = initImageRegionSettings,
        scaleX = settings.scaleX,
        scaleY = settings.scaleY,
        skewX = settings.skewX,
        skewY = settings.skewY,
        translationX = settings.translationX,
        translationY = settings.translationY,
        perspective0 = settings.perspective0,
        perspective1 = settings.perspective1,
        perspective2 = settings.perspective2,
        imageWidth = normalizedWidth,
        imageHeight = normalizedHeight,
        photo = initImage,
        displayType = if (initFit) DisplayType.FIT_CENTER else displayType,
        filterType = imageFilter
    )
}
