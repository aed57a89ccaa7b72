package com.zenvatia.printicularandroid.screen.choosesize

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.media.FaceDetector
import android.net.Uri
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finds the areas of interest of a photo (the faces, with the platform's face detector) and tells
 * whether the product's default crop cuts any of them. A product is printed from the largest
 * window of the product's shape centred on the photo; auto-cropping moves that window so that it
 * takes in the faces.
 *
 * All sizes are in the photo's own pixels unless stated otherwise. A product's width and height are
 * turned to the photo's orientation (a portrait photo prints on the product upright).
 */
class AreaOfInterestDetector(private val context: Context? = null) {

    class AutoCropResult(
        val success: Boolean,
        /**
         * From the photo's pixels to the product's pixels: the crop window fills the product.
         */
        val matrix: Matrix?,
        /**
         * The photo placed on the product page, as SVG.
         */
        val svg: String?
    )

    /**
     * Detects the faces (off the main thread, once per photo) and reports on the main thread
     * whether the default crop for the product leaves part of a face out. onError gets any failure
     * to read the photo; onComplete runs after either.
     */
    fun detectIfAreasOfInterestAreCroppedOutForProduct(
        orderItem: V2OrderItem,
        product: IProduct,
        onResult: (Boolean) -> Unit,
        onError: (Throwable) -> Unit,
        onComplete: () -> Unit
    ) {
        val photo = orderItem.getPhoto(product)
        if (photo == null) {
            onResult(false)
            onComplete()
            return
        }
        scope.launch {
            try {
                val areas = withContext(Dispatchers.IO) { findAreasOfInterest(photo) }
                val crop = getDefaultCrop(photo, product)
                onResult(crop != null && areas.any { !crop.contains(it) })
            } catch (error: Exception) {
                onError(error)
            }
            onComplete()
        }
    }

    /**
     * Moves the crop window so it takes in every face found before (centred on them, kept inside
     * the photo). Fails when no faces are known or they do not fit in one window.
     */
    fun autoCropAreaOfInterest(orderItem: V2OrderItem, product: IProduct): AutoCropResult {
        val photo = orderItem.getPhoto(product) ?: return AutoCropResult(false, null, null)
        val areas = areasOfInterest[photo.id]
        val crop = getDefaultCrop(photo, product)
        if (areas.isNullOrEmpty() || crop == null) {
            return AutoCropResult(false, null, null)
        }

        val union = RectF(areas.first())
        areas.forEach { union.union(it) }
        val (photoWidth, photoHeight) = getPhotoSize(photo)
        // Centre the window on the faces, then push it back inside the photo.
        val left = (union.centerX() - crop.width() / 2).coerceIn(0f, photoWidth - crop.width())
        val top = (union.centerY() - crop.height() / 2).coerceIn(0f, photoHeight - crop.height())
        val window = RectF(left, top, left + crop.width(), top + crop.height())

        val (productWidth, _) = getOrientedProductSize(photo, product)
        val scale = productWidth / window.width()
        val matrix = Matrix().apply {
            postTranslate(-window.left, -window.top)
            postScale(scale, scale)
        }
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" " +
            "width=\"${productWidth.toInt()}\" height=\"${(window.height() * scale).toInt()}\">" +
            "<image xlink:href=\"${photo.fileLocation}\" width=\"${photoWidth.toInt()}\" height=\"${photoHeight.toInt()}\" " +
            "transform=\"matrix($scale 0 0 $scale ${-window.left * scale} ${-window.top * scale})\"/></svg>"
        return AutoCropResult(areas.all { window.contains(it) }, matrix, svg)
    }

    /**
     * The centred window of the product's shape, as large as the photo allows, or null when a size
     * is unknown. Example: a 4000x3000 photo and a 6x4 product give a 4000x2667 window 167 px
     * from the top.
     */
    private fun getDefaultCrop(photo: Photo, product: IProduct): RectF? {
        val (photoWidth, photoHeight) = getPhotoSize(photo)
        val (productWidth, productHeight) = getOrientedProductSize(photo, product)
        if (photoWidth <= 0f || photoHeight <= 0f || productWidth <= 0f || productHeight <= 0f) {
            return null
        }
        val scale = min(photoWidth / productWidth, photoHeight / productHeight)
        val width = productWidth * scale
        val height = productHeight * scale
        val left = (photoWidth - width) / 2
        val top = (photoHeight - height) / 2
        return RectF(left, top, left + width, top + height)
    }

    private fun getPhotoSize(photo: Photo): Pair<Float, Float> {
        if (photo.width > 0 && photo.height > 0) {
            return photo.width.toFloat() to photo.height.toFloat()
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openPhoto(photo)?.use { BitmapFactory.decodeStream(it, null, options) }
        return max(options.outWidth, 0).toFloat() to max(options.outHeight, 0).toFloat()
    }

    private fun getOrientedProductSize(photo: Photo, product: IProduct): Pair<Float, Float> {
        val width = (product.getPixelWidth(false) ?: 0).toFloat()
        val height = (product.getPixelHeight(false) ?: 0).toFloat()
        val (photoWidth, photoHeight) = getPhotoSize(photo)
        return if (ImageSizeCalculator.isPortrait(photoWidth, photoHeight)) {
            min(width, height) to max(width, height)
        } else {
            max(width, height) to min(width, height)
        }
    }

    /**
     * The faces of the photo, in photo pixels. A face is taken as a box of three eye distances
     * across and four high around the point between the eyes.
     */
    private fun findAreasOfInterest(photo: Photo): List<RectF> {
        areasOfInterest[photo.id]?.let { return it }
        val (photoWidth, photoHeight) = getPhotoSize(photo)
        if (photoWidth <= 0f || photoHeight <= 0f) {
            return emptyList()
        }

        // The detector works on small RGB_565 bitmaps of even width.
        var sampleSize = 1
        while (max(photoWidth, photoHeight) / (sampleSize * 2) >= DETECTION_SIZE) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val decoded = openPhoto(photo)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return emptyList()
        val bitmap = if (decoded.width % 2 != 0) {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width - 1, decoded.height)
        } else {
            decoded
        }

        val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        val found = FaceDetector(bitmap.width, bitmap.height, MAX_FACES).findFaces(bitmap, faces)
        val toPhoto = photoWidth / bitmap.width
        val areas = faces.take(found).filterNotNull()
            .filter { it.confidence() >= FaceDetector.Face.CONFIDENCE_THRESHOLD }
            .map { face ->
                val mid = PointF().also { face.getMidPoint(it) }
                val eyes = face.eyesDistance()
                RectF(
                    (mid.x - 1.5f * eyes) * toPhoto,
                    (mid.y - 1.5f * eyes) * toPhoto,
                    (mid.x + 1.5f * eyes) * toPhoto,
                    (mid.y + 2.5f * eyes) * toPhoto
                ).apply { intersect(0f, 0f, photoWidth, photoHeight) }
            }
        areasOfInterest[photo.id] = areas
        return areas
    }

    private fun openPhoto(photo: Photo): InputStream? {
        val uri = photo.uri
        return when (uri.scheme) {
            "content", "android.resource" -> context?.contentResolver?.openInputStream(uri)
            "file" -> uri.path?.let { File(it).inputStream() }
            else -> File(photo.fileLocation).takeIf { it.exists() }?.inputStream()
        }
    }

    companion object {
        private const val MAX_FACES = 5
        private const val DETECTION_SIZE = 1024
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        /**
         * Faces found so far, by photo id; a photo is read only once.
         */
        private val areasOfInterest = ConcurrentHashMap<String, List<RectF>>()

        /**
         * Product pixels per photo pixel when the product is printed from the photo's centred
         * window.
         */
        fun getScaleRatio(orderItem: V2OrderItem, product: IProduct): Number {
            val detector = AreaOfInterestDetector()
            val photo = orderItem.getPhoto(product) ?: return 1
            val crop = detector.getDefaultCrop(photo, product) ?: return 1
            val (productWidth, _) = detector.getOrientedProductSize(photo, product)
            return productWidth / crop.width()
        }

        /**
         * The crop matrix for a photo view of this size showing the photo fitted into it (the way
         * the thumbnail loads it): photo fitted to the view, the product matrix, then product
         * pixels to view pixels.
         */
        fun generateMatrixForViewSize(matrix: Matrix, orderItem: V2OrderItem, product: IProduct, viewWidth: Int, viewHeight: Int): Matrix {
            val detector = AreaOfInterestDetector()
            val result = Matrix(matrix)
            val photo = orderItem.getPhoto(product) ?: return result
            val (photoWidth, photoHeight) = detector.getPhotoSize(photo)
            val (productWidth, productHeight) = detector.getOrientedProductSize(photo, product)
            if (photoWidth <= 0f || photoHeight <= 0f || productWidth <= 0f || productHeight <= 0f) return result
            val fitScale = min(viewWidth / photoWidth, viewHeight / photoHeight)
            result.preScale(1 / fitScale, 1 / fitScale)
            result.postScale(viewWidth / productWidth, viewHeight / productHeight)
            return result
        }
    }
}
