/*
 * Extension functions that turn an IProduct and its order data into editable template page
 * settings, and later render those settings into PNG component images. Frame-type lookups find
 * photo-book frame images and feed the static page counts. generateTemplatePageConfiguration
 * builds one ImageRegionConfiguration or TextRegionConfiguration per template region, or a single
 * synthesized image region when no variant and page are given, with the photo scaled to cover the
 * region and centered. getComponentImage later sends each configuration to a drawing function, and
 * both drawing paths end in writeBitmapToFile, which stores a PNG in the app cache and recycles
 * the bitmap it was given.
 */
package com.zenvatia.printicularandroid.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.Precision
import coil3.size.Size
import coil3.toBitmap
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextColor
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ComponentImageType
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.DisplayType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Passed to Bitmap.compress with the PNG format, which is lossless and ignores the quality value.
 */
const val DEFAULT_QUALITY = 100;
/**
 * MIME type recorded on every ComponentImage produced by the drawing functions, matching the PNG
 * files that writeBitmapToFile writes.
 */
const val PNG_MIME_TYPE = "image/png";


/**
 * Each availability check is true only when the matching getter below finds a product image of
 * that frame type, so a product with null productImages reports none available.
 */
fun IProduct.isCoverAvailable() = getCoverImage() != null

fun IProduct.isWindowCoverAvailable() = getWindowCoverImage() != null

fun IProduct.isCustomCoverAvailable() = getCustomCoverImage() != null

fun IProduct.isWindowFirstPageAvailable() = getWindowFirstPageImage() != null

fun IProduct.isInsideCoverAvailable() = getInsideCoverImage() != null

fun IProduct.isFirstPageAvailable() = getFirstPage() != null

fun IProduct.isLeftPageFrameAvailable() = getLeftPageFrame() != null

fun IProduct.isRightPageFrameAvailable() = getRightPageFrame() != null

fun IProduct.isLastPageAvailable() = getLastPage() != null


/**
 * Returns the first product image whose frame type is COVER, or null when productImages is null or
 * holds no such image. The getters below repeat this search for their own frame type, so any later
 * image of the same type is ignored.
 */
fun IProduct.getCoverImage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.COVER
    }
}

fun IProduct.getWindowCoverImage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.WINDOW_COVER
    }
}

fun IProduct.getCustomCoverImage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.CUSTOM_COVER
    }
}

fun IProduct.getWindowFirstPageImage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.WINDOW_FIRST_PAGE
    }
}

fun IProduct.getInsideCoverImage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.INSIDE_COVER
    }
}

fun IProduct.getFirstPage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.FIRST_PAGE
    }
}

fun IProduct.getLeftPageFrame(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.LEFT_PAGE
    }
}

fun IProduct.getRightPageFrame(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.RIGHT_PAGE
    }
}

fun IProduct.getLastPage(): IProductImage? {
    return productImages?.firstOrNull { image ->
        image.getPhotoBookFrameType() == FrameType.LAST_PAGE
    }
}

/**
 * The frame type nested under mobileMetaData wins, and the top-level photoBookMetaData value is
 * used only when any step of that nested chain is null.
 */
fun IProductImage.getPhotoBookFrameType(): FrameType? {
    //We check whatever the image is inside mobileMetaData or not
    return (productImageMetaData?.mobileMetaData?.photoBookMetaData?.frameType) ?: productImageMetaData?.photoBookMetaData?.frameType
}

/**
 * Counts the front pages that come before the editable ones: always one, plus one for a cover or
 * window cover, plus one for a first page or inside cover. For example, a product with COVER and
 * INSIDE_COVER images gives 3, and a product with neither kind gives 1.
 */
fun IProduct.getStaticPageCount(): Int {
    var count = 1

    if (isCoverAvailable() || isWindowCoverAvailable()) {
        count++
    }

    if (isFirstPageAvailable() || isInsideCoverAvailable()) {
        count++
    }

    return count
}

/**
 * Back pages after the editable ones: 1 when a LAST_PAGE image exists, else 0.
 */
fun IProduct.getBackStaticPageCount(): Int {
    return if (isLastPageAvailable()) 1 else 0
}

/**
 * The category checks compare categoryId against constants from the build configuration, so their
 * results depend on that build's values.
 */
fun IProduct.isPhotoBookProduct() = categoryId == BuildConfig.CATEGORY_PHOTO_BOOKS

/**
 * A product counts as filtered whenever its metadata names a default transformation, whatever that
 * id is.
 */
fun IProduct.isFilteredImageProduct() = (productMetaData?.defaultTransformationId != null)

fun IProduct.isCalendarProduct() = categoryId == BuildConfig.SPECIAL_CATEGORY_CALENDAR

fun IProduct.isMultiImageProduct() = categoryId == BuildConfig.CATEGORY_MAGNET_PHOTO_STRIP

/**
 * Maps the metadata filter name to FilterType by exact enum name. The result is null when no
 * metadata or filter is set, and valueOf throws IllegalArgumentException for a name that is not a
 * FilterType constant.
 */
fun IProduct.getDefaultFilter() = productMetaData?.defaultImageFilter?.toString()?.let { FilterType.valueOf(it) }

/**
 * Builds the editable state for one page. Regions are visited in page.allRegions order, so the
 * configuration list keeps the template's order, and regions that are neither image nor text
 * regions are skipped. Without both a variant and a page, the page gets exactly one image region
 * sized from the product itself.
 */
fun IProduct.generateTemplatePageConfiguration(orderItem: V2OrderItem,
                                               lineItem: V2LineItem? = null,
                                               template: ProductTemplate? = null,
                                               variant: ProductTemplateVariant? = null,
                                               page: ProductTemplatePage? = null,
                                               textColors: List<IColor> = emptyList(),
                                               textFonts: List<IFont> = emptyList(),
                                               minimumTextSize: Int = 8,
                                               photoOverride:Photo? = null): TemplatePageConfiguration {
    var configurations = ArrayList<ProductTemplateRegionConfiguration>()
    if (variant != null && page != null) {
        for (region in page.allRegions) {
            if (region is ProductTemplateImageRegion) {
                generateImageRegionConfiguration(orderItem, this, region, variant,photoOverride).let {
                    configurations.add(it)
                }
            }
            else if (region is ProductTemplateTextRegion) {
                generateTextRegionConfiguration(textColors, textFonts, minimumTextSize, region, variant).let {
                    configurations.add(it)
                }
            }
        }
    }
    else {
        generateImageRegionConfiguration(orderItem, this,null,null,photoOverride).let {
            configurations.add(it)
        }
    }

    // The page photo comes from photoOverride for filtered-image products and from the line item's
    // first photo otherwise, so a filtered product with no override gets a null page photo.
    val photo = if(this.isFilteredImageProduct()) photoOverride else lineItem?.photos?.firstOrNull();

    // Each call makes a fresh random id, so two configurations built from the same inputs never
    // share an id.
    return TemplatePageConfiguration(UUID.randomUUID().toString(), template, page, null, configurations, photo)
}

/**
 * Builds a region at the origin whose sides are the product's pixel size, swapped to match the
 * orientation. PORTRAIT makes the shorter side the width, LANDSCAPE makes the longer side the
 * width, and no override follows the photo's orientation. For example, a 1800 by 1200 product in
 * PORTRAIT gives a region 1200 wide and 1800 high. A missing pixel size becomes 0.
 */
fun IProduct.generateProductTemplateImageRegion(photo: Photo?): ProductTemplateImageRegion {
    val width = this.getPixelWidth(true) ?: 0
    val height = this.getPixelHeight(true) ?: 0

    var regionWidth = 0f
    var regionHeight = 0f
    when (this.productMetaData?.orientationOverride) {
        ProductMetaData.OrientationOverride.PORTRAIT -> {
            regionWidth = Math.min(width, height).toFloat()
            regionHeight = Math.max(width, height).toFloat()
        }
        ProductMetaData.OrientationOverride.LANDSCAPE -> {
            regionWidth = Math.max(width, height).toFloat()
            regionHeight = Math.min(width, height).toFloat()
        }
        //Adaptive Orientation
        else -> {
            if (ImageSizeCalculator().isPortrait(photo)) {
                regionWidth = Math.min(width, height).toFloat()
                regionHeight = Math.max(width, height).toFloat()
            } else {
                regionWidth = Math.max(width, height).toFloat()
                regionHeight = Math.min(width, height).toFloat()
            }
        }

    }


    var region = ProductTemplateImageRegion()
    region.setWidth(regionWidth.toDouble())
    region.setHeight(regionHeight.toDouble())
    region.setX(0.0)
    region.setY(0.0)

    return region
}

/**
 * Picks the photo, works out the target pixel box, then fits the photo to it with center-crop
 * settings. These settings serve as both the default and the current values of the returned
 * configuration.
 */
private fun generateImageRegionConfiguration(orderItem: V2OrderItem,
                                             product: IProduct,
                                             region: ProductTemplateImageRegion? = null,
                                             variant: ProductTemplateVariant? = null,
                                             photoOverride:Photo? = null): ImageRegionConfiguration {
    var photo = photoOverride

    // An override photo always wins; otherwise the kind of product picks the source.
    if(photo == null) {
        when {
            product.isPhotoBookProduct() -> {
                // first() throws NoSuchElementException when the order has no line items or the
                // first line item has no photos.
                photo = orderItem.lineItems.first().photos.first()
            }

            product.isMultiImageProduct() -> {
                // Multi-image products start with no photo, so the scale falls back to 1 and both
                // translations are half the box size.
                photo = null
            }

            region != null && variant != null -> {
                photo = orderItem.getPhoto(null)
            }

            else -> {
                photo = orderItem.getPhoto(product);
            }
        }
    }

    var pixelWidth = 0f
    var pixelHeight = 0f

    // A template region supplies its own size; otherwise the product pixel size is oriented the
    // same way as in generateProductTemplateImageRegion.
    if (region != null && variant != null) {
        pixelWidth = (region.width ?: 0.0).toFloat()
        pixelHeight = (region.height ?: 0.0).toFloat()
    }
    else {
        val width = product.getPixelWidth(true) ?: 0
        val height = product.getPixelHeight(true) ?: 0
        when (product.productMetaData?.orientationOverride) {
            ProductMetaData.OrientationOverride.PORTRAIT -> {
                pixelWidth = Math.min(width, height).toFloat()
                pixelHeight = Math.max(width, height).toFloat()
            }
            ProductMetaData.OrientationOverride.LANDSCAPE -> {
                pixelWidth = Math.max(width, height).toFloat()
                pixelHeight = Math.min(width, height).toFloat()
            }
            //Adaptive Orientation
            else -> {
                if (ImageSizeCalculator().isPortrait(photo)) {
                    pixelWidth = Math.min(width, height).toFloat()
                    pixelHeight = Math.max(width, height).toFloat()
                } else {
                    pixelWidth = Math.max(width, height).toFloat()
                    pixelHeight = Math.min(width, height).toFloat()
                }
            }
        }
    }


    val photoWidth = photo?.width ?: 0
    val photoHeight = photo?.height ?: 0
    // Cover scaling: the larger of the two ratios makes the photo fill the box on both axes. For a
    // 1200 by 800 box and a 4000 by 3000 photo, the ratios are 0.3 and 0.267, so the scale is 0.3
    // and the scaled photo is 1200 by 900. translateY is then (800 - 900) / 2 = -50, and
    // translateX is 0. Without a usable photo size the scale is 1.
    var scale = if (photoWidth > 0 && photoHeight > 0) Math.max(pixelWidth / photoWidth, pixelHeight / photoHeight).toFloat() else 1f;
    var totalWidth = (photo?.width ?: 0).toFloat() * scale;
    var totalHeight = (photo?.height ?: 0).toFloat() * scale

    var translateY = (pixelHeight - totalHeight) / 2;
    var translateX = (pixelWidth - totalWidth) / 2;

    // Arguments in order: two scales, two skews, two translations, then the three perspective
    // values of an identity matrix, followed by the photo.
    val settings = ImageRegionSettings(
            scale,
            scale,
            0f,
            0f,
            translateX,
            translateY,
            0f,
            0f,
            1f,
            photo
    )

    // Without a template region, one is synthesized from the product and the photo.
    val imageRegion =  region ?: product.generateProductTemplateImageRegion(photo)

    // Only the "main" region is pre-populated with the photo itself
    val componentImage =  if (imageRegion.key.equals("main", true) && photo != null)  ComponentImage(photo.fileLocation, null, ComponentImageType.IMAGE_REGION, photo.checksum, photo.mimeType) else null
    // The product's default filter becomes the region's starting filter.
    val filter = product.getDefaultFilter()

    // The scale, translation and perspective values from the settings are passed again as the
    // current values. The photo's own size becomes the image size that
    // drawComponentImageConfigurationToBitmap later compares with the decoded bitmap.
    var config = ImageRegionConfiguration(
            variant,
            imageRegion,
            componentImage,
            null, false,
            false,
            settings,
            scale, scale, 0f, 0f, translateX, translateY, 0f, 0f, 1f,
            photo?.width?.toFloat(), photo?.height?.toFloat(), photo, DisplayType.CENTER_CROP,filter
    )

    return config;
}

/**
 * The color is chosen by exact hex match with region.color, then the first available color, and
 * last a new color whose id and hex are both region.color. The font is matched by name ignoring
 * case and may stay null. The text falls back to an empty string when there is no placeholder, and
 * the size falls back to 12.
 */
private fun generateTextRegionConfiguration(availableTextColors: List<IColor>, availableTextFonts: List<IFont>, minimumTextSize: Int, region: ProductTemplateTextRegion, variant: ProductTemplateVariant): TextRegionConfiguration {
    var color = availableTextColors.firstOrNull { it.hex == region.color } ?: availableTextColors.firstOrNull() ?: V2ClientTemplateTextColor().apply {
        id = region.color;
        hex = region.color
    }

    val font = availableTextFonts.firstOrNull { it.name.equals(region.font, true) }

    var text = region.placeHolderText ?: "";
    val textSize = region.size?.toInt() ?: 12;
    // region.alignment is matched against LEFT, CENTER or RIGHT, ignoring case. A missing or
    // unmatched value becomes LEFT.
    val alignment = TextAlignment.values().firstOrNull { it.name == region.alignment?.uppercase() } ?: TextAlignment.LEFT

    val settings = TextRegionSettings(color, text, textSize, font, alignment)

    // The offered colors are a copy of the available colors, with the chosen color put first only
    // when no entry shares its hex or id. That happens only for the color built from region.color,
    // since a color picked from the list always matches itself.
    var textColors = ArrayList<IColor>(availableTextColors);

    val containsColor = textColors.firstOrNull {
        it.hex == color.hex || it.id == color.id
    }

    if (containsColor == null) {
        textColors.add(0, color)
    }

    return TextRegionConfiguration(variant,
            region,
            null,
            settings,
            null,
            null,
            null,
            minimumTextSize,
            null,
            null,
            null,
            textColors,
            availableTextFonts)
}


/**
 * Image configurations are drawn with the product's pixel size as the frame used when the region
 * has no size. Every other configuration is cast to TextRegionConfiguration, so any other kind of
 * configuration throws ClassCastException.
 */
suspend fun IProduct.getComponentImage(regionConfiguration: ProductTemplateRegionConfiguration, context: Context): ComponentImage? {
    if (regionConfiguration is ImageRegionConfiguration) {
        val pixelWidth = this.getPixelWidth(true) ?: 0;
        val pixelHeight = this.getPixelHeight(true) ?: 0;
        return drawComponentImageConfigurationToBitmap(regionConfiguration, pixelWidth, pixelHeight, context)
    } else {
        return drawComponentTextRegionConfigurationToBitmap(regionConfiguration as TextRegionConfiguration, context)
    }

}

/**
 * Renders the current text into a bitmap the size of the region and saves it as a PNG. Returns
 * null when the text still equals the default text or the file can't be written.
 */
fun drawComponentTextRegionConfigurationToBitmap(textRegionConfiguration: TextRegionConfiguration, context: Context): ComponentImage? {
    val region = textRegionConfiguration.region
    val currentSettings = textRegionConfiguration.currentSettings;
//    Skip unmodified text regions
    if (currentSettings.text == textRegionConfiguration.defaultSettings.text) {
        return null;
    }

    val width = region.width?.toInt() ?: 0;
    val height = region.height?.toInt() ?: 0;
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    var canvas = android.graphics.Canvas(bitmap);
    val paint = TextPaint();

    // A hex that can't be parsed leaves the text black, because Color.parseColor throws
    // IllegalArgumentException for it.
    var fontColor = Color.BLACK
    try {
        currentSettings.color.hex?.let { fontColor = Color.parseColor(it) }
    } catch (ex: IllegalArgumentException) {
        ex.printStackTrace();
    }
    paint.color = fontColor

    // When no font file can be loaded, the paint keeps its default typeface.
    try {
        paint.typeface = Typeface.createFromFile(currentSettings.font?.localPath ?: "");
    } catch (ex: RuntimeException) {
        ex.printStackTrace();
    }

    paint.isAntiAlias = true;
    paint.textSize = currentSettings.textSize.toFloat();

    val alignment = when(currentSettings.alignment) {
        TextAlignment.LEFT -> Layout.Alignment.ALIGN_NORMAL;
        TextAlignment.CENTER -> Layout.Alignment.ALIGN_CENTER;
        TextAlignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE;
    }

    // The layout wraps at the region width, so long text breaks into lines instead of running past
    // the edge.
    val textLayout = StaticLayout.Builder.obtain(currentSettings.text, 0, currentSettings.text.length, paint, width).setAlignment(alignment).build();

    val save = canvas.save();

    try {
        // Centers the text block vertically using integer division: a 100 pixel region with a 40
        // pixel layout shifts down by 30. Text taller than the region gets a negative offset and
        // is clipped at both top and bottom.
        canvas.translate(0f, ((height - textLayout.height)/2).toFloat());
        textLayout.draw(canvas);
    }
    finally {
        // Restoring to the saved count undoes the translation even if drawing throws.
        canvas.restoreToCount(save);
    }

    // writeBitmapToFile recycles the bitmap, so the bitmap must not be used after this call.
    val pathAbsolute = writeBitmapToFile(bitmap, context);

    var componentImage: ComponentImage? = null;

    if(pathAbsolute != null) {
        componentImage =  ComponentImage(pathAbsolute, null, ComponentImageType.TEXT_REGION, null, PNG_MIME_TYPE)
        componentImage.pixelHeight = height;
        componentImage.pixelWidth = width;
    }

    return componentImage;

}

fun IProduct.isCanvas(): Boolean {
    return BuildConfig.CATEGORY_CANVAS == categoryId
}

/**
 * Redraws the photo as the user positioned it into a bitmap of the region size, or of the frame
 * size when the region has none, then saves it as a PNG. Returns null when the configuration lacks
 * a photo or an image size, when loading fails, or when the file can't be written.
 */
suspend fun IProduct.drawComponentImageConfigurationToBitmap(
    imageRegionConfiguration: ImageRegionConfiguration,
    frameWidth: Int,
    frameHeight: Int,
    context: Context
): ComponentImage?
{
    val photo = imageRegionConfiguration.getPhoto() ?: return null;
    val imageWidth = imageRegionConfiguration.imageWidth ?: return null;
    val imageHeight = imageRegionConfiguration.imageHeight ?: return null;
    val region = imageRegionConfiguration.region;

    var width = region?.width?.toInt() ?: frameWidth
    var height = region?.height?.toInt() ?: frameHeight

    var matrixRegion = Matrix();

    // The configuration's filter wins over the product default; with neither, no color filter is
    // applied.
    val filterType = imageRegionConfiguration.getFilterType() ?: this.getDefaultFilter();

    val filter = filterType?.let { ColorMatrixColorFilter(ColorMatrix(it.matrixValues)) }

    try {
        // Hardware bitmaps are turned off because they can't be drawn onto the software Canvas
        // used below. Loading at the original size keeps full resolution for the output.
        val request = ImageRequest.Builder(context)
            .data(photo.uri)
            .allowHardware(false)          // Disable hardware bitmaps.
            .size(Size.ORIGINAL)           // Set the target size to load the image at.
            .precision(Precision.EXACT)    // Require the exact requested size
            .build()

        val imageLoader = SingletonImageLoader.get(context)
        val result = imageLoader.execute(request)

        // Check if loading was successful
        val drawable = result.image ?: return null

        val bitmap = drawable.toBitmap();
        if (bitmap != null) {

            // imageWidth and imageHeight are the photo size the edit values were made against, so
            // this is the decoded size relative to that size. For a 4000 by 3000 decode of a photo
            // stored as 2000 by 1500 the value is 2, and an edit scale of 0.6 becomes 0.3 on the
            // full bitmap.
            val imageRegionScale = Math.max(bitmap.width / imageWidth, bitmap.height / imageHeight)

            var translateX: Float = 0f;
            var translateY: Float = 0f;

            // Unedited photo-book and calendar regions not set to FIT_CENTER keep an identity
            // matrix and take the bitmap's own size. The whole photo is therefore copied unchanged
            // apart from the filter.
            if ((this.isPhotoBookProduct() || this.isCalendarProduct()) && !imageRegionConfiguration.hasBeenEdited && imageRegionConfiguration.getDisplayType() != DisplayType.FIT_CENTER) {
                width = bitmap.width
                height = bitmap.height


            } else {
                translateX = imageRegionConfiguration.getTranslationX()
                translateY = imageRegionConfiguration.getTranslationY()

                // Scale and skew are divided so the stored edit fits the larger decode; the
                // translation stays as stored, in region pixels.
                val scaleX = imageRegionConfiguration.getScaleX() / imageRegionScale
                val scaleY = imageRegionConfiguration.getScaleY() / imageRegionScale

                val skewX = imageRegionConfiguration.getSkewX() / imageRegionScale
                val skewY = imageRegionConfiguration.getSkewY() / imageRegionScale

                // The values follow Matrix order: scale X, skew X, translate X, skew Y, scale Y,
                // translate Y, then the three perspective entries.
                var matrixSettings: FloatArray =  floatArrayOf(scaleX, skewX, translateX, skewY, scaleY, translateY, imageRegionConfiguration.getPerspective0(), imageRegionConfiguration.getPerspective1(), imageRegionConfiguration.getPerspective2())
                matrixRegion.setValues(matrixSettings)
            }

            val bitmapTransformed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            val canvas = Canvas(bitmapTransformed)
            val bitmapPaint = Paint();
            bitmapPaint.colorFilter = filter;
            bitmapPaint.isAntiAlias = true;
            bitmapPaint.isFilterBitmap = true;
            bitmapPaint.isDither = true;

            canvas.drawBitmap(bitmap, matrixRegion, bitmapPaint)

            val pathAbsolute = writeBitmapToFile(bitmapTransformed, context)
            if (pathAbsolute != null) {
                val componentImage = ComponentImage(pathAbsolute, null, ComponentImageType.IMAGE_REGION, null, PNG_MIME_TYPE)
                componentImage.pixelWidth = width
                componentImage.pixelHeight = height
                componentImage.originalSourceType = photo.sourceTypeEnum;
                // Only the configuration's own filter is recorded here, so a product default used
                // while drawing is not stored on the result.
                componentImage.filter = imageRegionConfiguration.getFilterType();
                return componentImage;
            }
        }
    }
    catch (ex: CancellationException) {
        throw ex
    }
    catch (ex: Exception) {
        ex.printStackTrace();
    }

    return null;
}



/**
 * Writes the bitmap as a PNG with a random UUID name into the app cache directory and returns its
 * path, or returns null on an IOException. The function takes ownership of the bitmap: the finally
 * block recycles it on every path.
 */
fun writeBitmapToFile(bitmap: Bitmap, context: Context) : String?{
    val filename = "${UUID.randomUUID()}.png"
    var bos: BufferedOutputStream? = null
    try {
        val dir = File(context.getCacheDir().toString());

        // Creates the cache directory if it is missing; if mkdirs fails, the file calls below
        // throw an IOException.
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, filename);

        var pathAbsolute = file.path;

        file.createNewFile()
        bos = BufferedOutputStream(FileOutputStream(file))
        bitmap.compress(Bitmap.CompressFormat.PNG, DEFAULT_QUALITY, bos);
        // The path is returned before the finally block runs; the buffered bytes reach the file
        // when close flushes them there.
        return pathAbsolute;
    }
    catch (e: IOException) {
        e.printStackTrace();
        return null;

    }
    finally {
        // Recycling happens after compress has finished with the pixels, so the close that follows
        // still writes out the full image.
        bitmap.recycle();
        bos?.close()
    }
}
