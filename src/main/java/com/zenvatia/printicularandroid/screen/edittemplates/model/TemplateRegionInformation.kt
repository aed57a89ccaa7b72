package com.zenvatia.printicularandroid.screen.edittemplates.model

/**
 * How the user placed a photo in a template region on screen: the view and image sizes and the
 * photo's transform (scale, skew, translation, perspective) in view pixels.
 */
class TemplateRegionInformation(
    val xTranslation: Float,
    val yTranslation: Float,
    val xScale: Float,
    val yScale: Float,
    val xSkew: Float,
    val ySkew: Float,
    val perspective0: Float,
    val perspective1: Float,
    val perspective2: Float,
    val viewWidth: Float,
    val viewHeight: Float,
    val imageWidth: Float,
    val imageHeight: Float
) {
    /**
     * From an image view's matrix (the anchor is its translation) and the sizes of the view and of
     * its drawable.
     */
    constructor(
        xAnchor: Float,
        yAnchor: Float,
        scaleX: Float,
        scaleY: Float,
        skewX: Float,
        skewY: Float,
        perspective0: Float,
        perspective1: Float,
        perspective2: Float,
        viewWidth: Int,
        viewHeight: Int,
        drawableWidth: Int,
        drawableHeight: Int
    ) : this(
        xAnchor, yAnchor, scaleX, scaleY, skewX, skewY, perspective0, perspective1, perspective2,
        viewWidth.toFloat(), viewHeight.toFloat(), drawableWidth.toFloat(), drawableHeight.toFloat()
    )
}
