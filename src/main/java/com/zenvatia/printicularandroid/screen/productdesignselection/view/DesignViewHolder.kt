/*
 * Shows one design cell, which is a thumbnail image inside a ConstraintLayout. Image loading goes
 * through Coil's shared loader. Each request is posted to the image view, so it runs on the main
 * thread after the current pass. The cell's aspect ratio is set by editing the layout's
 * constraints. Templates set the ratio from their thumbnail size. Without a template, the ratio
 * comes from the product's pixel size, oriented by the metadata override or by the user's choice.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection.view

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.target
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemDesignViewHolderBinding
import com.zenvatia.printicularandroid.screen.productdesignselection.ProductDesignSelectionContract

/**
 * @Description: This is the designs item view holder class.
 * @param binding:  (ItemDesignViewHolderBinding) designs item view holder binding.
 */
class DesignViewHolder(binding: ItemDesignViewHolderBinding) :
    RecyclerView.ViewHolder(
        binding.root
    ),
    ProductDesignSelectionContract.DesignView {

    private val layout: ConstraintLayout = binding.root
    private val imageView: ImageView = binding.imageViewDesign

    /**
     * Loads the template thumbnail, or the photo when the template has none, into the image view.
     */
    override fun setThumbnail(productTemplate: ProductTemplate?, processedPhoto: Photo?) {
        // Both branches set the scale type before loading: template art is fitted whole, while a
        // user photo fills and crops the cell.
        imageView.post {
            val url: Any? = when {
                productTemplate?.thumbnail != null -> {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    productTemplate.thumbnail?.url
                }

                else -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    processedPhoto?.uri
                }
            }
            val imageLoader = SingletonImageLoader.get(imageView.context)
            // A null URL still produces a request, with an empty string as its data, and the error
            // drawable is what the view shows if that load fails.
            val request = ImageRequest.Builder(imageView.context)
                .data(url ?: "")
                .target(imageView)
                .error(R.drawable.ic_img_placeholder_stack)
                .build()
            imageLoader.enqueue(request)
        }
    }

    /**
     * This method will be called when the thumbnail is been loading.
     */
    override fun setLoadingThumbnail() {
        // The placeholder goes through the same loader and target as real thumbnails, so it
        // replaces whatever image a recycled holder last showed.
        imageView.post {
            val imageLoader = SingletonImageLoader.get(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(R.drawable.img_placeholder)
                .target(imageView)
                .build()
            imageLoader.enqueue(request)
        }
    }

    override fun setOnClickListener(callBack: () -> Unit) {
        itemView.setOnClickListener { callBack() }
    }

    override fun setSelected(isSelected: Boolean) {
        itemView.isSelected = isSelected
    }

    override fun setLoadingViewSize() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        // The "W," prefix makes ConstraintLayout compute the width from the height, and 4:4 gives
        // a square cell while loading.
        constraintSet.setDimensionRatio(
            imageView.id, "W, 4:4"
        )
        constraintSet.applyTo(layout)
    }

    override fun setViewSize(
        productTemplate: ProductTemplate?,
        product: IProduct?,
        userSelectedVertical: Boolean
    ) {
        val orientationOverride =
            product?.productMetaData?.orientationOverride

        val dimensionRatio: String = if (productTemplate != null) {
            // A template without a thumbnail returns early and keeps the ratio a recycled holder
            // had before.
            val thumbnail = productTemplate.thumbnail ?: return
            "W, ${thumbnail.width}:${thumbnail.height}"
        } else {
            // The longer pixel side becomes the height and the shorter the width. For 1800 by 1200
            // this gives 1800 and 1200, so portrait is "W, 1200:1800" and landscape is "W,
            // 1800:1200".
            val productHeight = kotlin.math.max(
                product?.getPixelWidth(false) ?: 0,
                product?.getPixelHeight(false) ?: 0
            )
            val productWidth = kotlin.math.min(
                product?.getPixelWidth() ?: 0,
                product?.getPixelHeight(false) ?: 0
            )
            when {
                // An orientation override in the product metadata takes precedence over
                // `userSelectedVertical`.
                orientationOverride != null -> if (orientationOverride == ProductMetaData.OrientationOverride.PORTRAIT) {
                    "W, $productWidth:$productHeight"
                } else {
                    "W, $productHeight:$productWidth"
                }
                userSelectedVertical -> "W, $productWidth:$productHeight"
                else -> "W, $productHeight:$productWidth"
            }
        }
        // The current constraints are cloned so that only the image's ratio changes and the rest
        // of the layout stays as inflated.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.setDimensionRatio(imageView.id, dimensionRatio)
        constraintSet.applyTo(layout)
    }
}
