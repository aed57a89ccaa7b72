/*
 * Displays one design option as a row in a list: it loads a template or product image into its
 * image view with Coil, marks selection on the row, forwards row clicks, and resizes the image
 * through a ConstraintLayout dimension ratio. setViewSize takes the ratio from the template
 * thumbnail when there is a template, otherwise from the photo book cover or the product's pixel
 * size, while setLoadingViewSize forces a square until real sizes are known.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.target
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemDesignViewHolderLinearBinding
import com.zenvatia.printicularandroid.extensions.isAvailable
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * ViewHolder used by RecyclerViews in the Select design pane, structured for a list rather than a grid
 */
class SelectDesignLinearViewHolder(binding: ItemDesignViewHolderLinearBinding) : RecyclerView.ViewHolder(binding.root), EditTemplatesContract.DesignItemView {
    val layout = binding.root
    val imageView = binding.imageViewDesign

    override fun setImage(resource: String, isUserPhoto: Boolean) {
        // If the image view's context is not available, this returns before posting, so no request
        // is queued.
        if(!imageView.context.isAvailable()) return
        // Posted to run on the view's message queue, after any layout already queued for the view.
        imageView.post {
            // Images that are not user photos fit whole inside the view, while user photos are
            // cropped to fill it.
            if(!isUserPhoto) {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }else{
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            val imageLoader = SingletonImageLoader.get(imageView.context)
            imageLoader.enqueue(ImageRequest.Builder(imageView.context).apply {
                data(resource)
                target(imageView)
                // A failed load shows the stacked placeholder.
                error(R.drawable.ic_img_placeholder_stack)
            }.build())
        }
    }

    override fun setOnClickListener(unit: () -> Unit) {
        itemView.setOnClickListener { unit() }
    }

    override fun setSelected(isSelected: Boolean) {
        itemView.isSelected = isSelected
    }

    override fun setLoadingImage() {
        imageView.post {
            SingletonImageLoader.get(imageView.context).enqueue(ImageRequest.Builder(imageView.context).apply {
                data(R.drawable.img_placeholder)
                target(imageView)
            }.build())
        }

    }

    override fun setLoadingViewSize() {
        ConstraintSet().apply {
            clone(layout)
            // The 4:4 ratio keeps the image square while the real size is unknown.
            setDimensionRatio(imageView.id, "W, 4:4")
            applyTo(layout)
        }
    }

    override fun setViewSize(
        template: ProductTemplate?,
        product: IProduct?,
        isVertical: Boolean
    ) {
        val ratio = if (template != null) {
            // A template without a thumbnail returns here, leaving the current ratio in place; a
            // 600x400 thumbnail gives "H, 600:400".
            template.thumbnail?.let { thumb -> "H, ${thumb.width}:${thumb.height}" } ?: return
        } else {
            // Photo books use the cover size as stored, with no orientation swap; a missing cover
            // width or height becomes 0.
            if (product?.isPhotoBookProduct() == true) {
                val width = product.productMetaData?.photoBookMetaData?.cover?.width ?: 0
                val height = product.productMetaData?.photoBookMetaData?.cover?.height ?: 0
                "$width:$height"
            } else {
                val width = product?.getPixelWidth(false) ?: 0
                val height = product?.getPixelHeight(false) ?: 0

                // The long and short sides are ordered by orientation: 1800x1200 gives "H,
                // 1200:1800" when vertical and "H, 1800:1200" otherwise.
                val large = maxOf(width, height)
                val small = minOf(width, height)
                if (isVertical) "H, $small:$large" else "H, $large:$small"
            }
        }

        // The ratio is applied through a cloned ConstraintSet so that the other constraints in the
        // row are kept.
        ConstraintSet().apply {
            clone(layout)
            setDimensionRatio(imageView.id, ratio)
            applyTo(layout)
        }

        val params = (imageView.layoutParams)
        (imageView.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio = ratio
        // Assigning layoutParams again makes the view request a new layout with the ratio.
        imageView.layoutParams = params
    }
}
