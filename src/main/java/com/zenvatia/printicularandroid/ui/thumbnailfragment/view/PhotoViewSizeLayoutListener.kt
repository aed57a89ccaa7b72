/*
 * Sizes and places a thumbnail's photo view, and any text view, inside a frame image once the
 * frame view has been laid out. The product's pixel size is first matched to the frame's
 * orientation. Template region coordinates then become on-screen margins through two factors:
 * scaleFactor, which relates frame units to product pixels, and finalScaleFactor, which relates
 * frame units to the drawn frame image. With a template page, the first image region and the first
 * text region set the margins; without one, the photo gets a width-from-height ratio and an even
 * border margin.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import kotlin.math.max
import kotlin.math.min

/**
 * All inputs are fixed at construction, and the results are written only into the views reached
 * through holder.
 */
class PhotoViewSizeLayoutListener(
    private val frameWidth: Int,
    private val frameHeight: Int,
    private val product: IProduct,
    private val variantPage: ProductTemplatePage?,
    private val borderSize: Int,
    private val holder: ThumbnailViewHolder
) : View.OnLayoutChangeListener {
    
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing itself first makes the work run only for the first layout pass after
        // registration, so later passes leave the margins as set.
        view.removeOnLayoutChangeListener(this)
        
        // product pixel size, with its longer side along the frame's longer side
        val productWidth = if (frameWidth >= frameHeight) {
            max(product.getPixelWidth(true)?.toDouble() ?: 0.0,
                product.getPixelHeight(true)?.toDouble() ?: 0.0)
        } else {
            min(product.getPixelWidth(true)?.toDouble() ?: 0.0,
                product.getPixelHeight(true)?.toDouble() ?: 0.0)
        }
        val productHeight = if (frameWidth >= frameHeight) {
            min(product.getPixelWidth(true)?.toDouble() ?: 0.0,
                product.getPixelHeight(true)?.toDouble() ?: 0.0)
        } else {
            max(product.getPixelWidth(true)?.toDouble() ?: 0.0,
                product.getPixelHeight(true)?.toDouble() ?: 0.0)
        }
        // With the numbers above, wFactor = 1800/300 = 6 and hFactor = 1200/200 = 6.
        val wFactor = productWidth / frameWidth
        val hFactor = productHeight / frameHeight
        
        val region = variantPage?.productTemplateImageRegions?.firstOrNull()
        
        // scale to product pixels only when the image region lies beyond the border
        val scaleFactor = if (borderSize > 0 && ((region?.x ?: 0.0) > borderSize || (region?.y ?: 0.0) > borderSize)) {
            // Only one coordinate needs to pass the border here, and the larger factor wins, so
            // factors 6 and 5 give 6.
            max(wFactor, hFactor)
        } else {
            1.0
        }
        val frameWidthScaled = frameWidth * scaleFactor
        val frameHeightScaled = frameHeight * scaleFactor
        
        // Example: a frame image drawn at 150x100 for a 300x200 frame gives max(0.5, 0.5) = 0.5.
        val finalScaleFactor = max(
                holder.frameImageView.width.toDouble() / frameWidth,
                holder.frameImageView.height.toDouble() / frameHeight
        )
        
        if (variantPage != null) {
            val offsetX: Double
            val offsetY: Double
            // image region
            if (region != null) {
                val regionX: Double = region.x ?: 0.0
                val regionY: Double = region.y ?: 0.0
                
                // Centring offsets need both coordinates beyond the border, which is stricter than
                // the either-coordinate test for scaleFactor; a 300-wide frame scaled by 6 against
                // an 1800-wide product gives offsetX = (1800 - 1800) / 2 = 0.
                if (borderSize > 0 && regionX > borderSize && regionY > borderSize) {
                    offsetX = (frameWidthScaled - productWidth.toInt()) / 2.0
                    offsetY = (frameHeightScaled - productHeight.toInt()) / 2.0
                } else {
                    offsetX = 0.0
                    offsetY = 0.0
                }
                
                // Example: regionX 50, scaleFactor 6, finalScaleFactor 0.5, border 10, offset 0
                // gives 50*6*0.5 + 10*0.5 = 155.
                val leftMargin = regionX * scaleFactor * finalScaleFactor + (borderSize - offsetX) * finalScaleFactor
                val topMargin = regionY * scaleFactor * finalScaleFactor + (borderSize - offsetY) * finalScaleFactor
                // The gap to the right is page width minus region width minus regionX; for a
                // 1000-wide page with an 800-wide region at x 50, that is 150 before scaling.
                val rightMargin = ((variantPage.width ?: 0L) - (region.width ?: 0.0) - regionX) * scaleFactor * finalScaleFactor + (borderSize - offsetX) * finalScaleFactor
                val bottomMargin = ((variantPage.height ?: 0L) - (region.height ?: 0.0) - regionY) * scaleFactor * finalScaleFactor + (borderSize - offsetY) * finalScaleFactor
                
                // The ratio keeps the photo at the region's own aspect, while the margins fix its
                // position.
                val ratio = "${region.width}:${region.height}"
                
                // Fields are set only when the params are ConstraintLayout params; otherwise the
                // ratio and margins stay as they were.
                holder.photoImageView.updateLayoutParams<ViewGroup.LayoutParams> {
                    (holder.photoImageView.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                        dimensionRatio = ratio
                        this.leftMargin = leftMargin.toInt()
                        this.topMargin = topMargin.toInt()
                        this.rightMargin = rightMargin.toInt()
                        this.bottomMargin = bottomMargin.toInt()
                    }
                }
            } else {
                // Zero offsets mean that, without an image region, text margins depend only on the
                // region and the border.
                offsetX = 0.0
                offsetY = 0.0
            }
            
            // text region (just margins)
            variantPage.productTemplateTextRegions?.firstOrNull()?.let { textRegion ->
                val regionX: Double = textRegion.x ?: 0.0
                val regionY: Double = textRegion.y ?: 0.0
                
                // This is the same formula as for the image region, and it reuses that region's
                // offsets.
                val leftMargin = regionX * scaleFactor * finalScaleFactor + (borderSize - offsetX) * finalScaleFactor
                val topMargin = regionY * scaleFactor * finalScaleFactor + (borderSize - offsetY) * finalScaleFactor
                val rightMargin = ((variantPage.width ?: 0L) - (textRegion.width ?: 0.0) - regionX) * scaleFactor * finalScaleFactor + (borderSize - offsetX) * finalScaleFactor
                val bottomMargin = ((variantPage.height ?: 0L) - (textRegion.height ?: 0.0) - regionY) * scaleFactor * finalScaleFactor + (borderSize - offsetY) * finalScaleFactor
                
                // The text view's params must be ConstraintLayout.LayoutParams, because
                // updateLayoutParams casts them to that type.
                holder.textImageView.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    this.leftMargin = leftMargin.toInt()
                    this.topMargin = topMargin.toInt()
                    this.rightMargin = rightMargin.toInt()
                    this.bottomMargin = bottomMargin.toInt()
                }
            }
        } else {
            // The "W," prefix makes ConstraintLayout derive width from height; a 4x6 product gives
            // "W, 4:6".
            val ratio = "W, ${product.getPixelWidth(false)?.toInt() ?: 0}:${product.getPixelHeight(false)?.toInt() ?: 0}"
            // Example: border 10 and finalScaleFactor 0.5 give a 5 px margin on all four sides.
            val margin = (borderSize * finalScaleFactor).toInt()
            
            holder.photoImageView.updateLayoutParams<ViewGroup.LayoutParams> {
                (holder.photoImageView.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                    dimensionRatio = ratio
                    leftMargin = margin
                    topMargin = margin
                    rightMargin = margin
                    bottomMargin = margin
                }
            }
        }
    }
}
