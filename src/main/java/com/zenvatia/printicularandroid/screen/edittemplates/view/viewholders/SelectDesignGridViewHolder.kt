/*
 * One cell in the design picker grid. It loads a design or user photo through Coil, or a
 * placeholder while loading. It sizes the image to the right aspect ratio by changing the
 * `ConstraintLayout` dimension ratio of the image view. The ratio comes from the template
 * thumbnail when there is one, otherwise from the photo book cover, otherwise from the product's
 * pixel size. `setLoadingViewSize` and `setLoadingImage` give a square placeholder state that a
 * later `setViewSize` and `setImage` replace.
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
import com.zenvatia.printicularandroid.databinding.ItemDesignViewHolderGridBinding
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

import kotlin.math.max
import kotlin.math.min

class SelectDesignGridViewHolder(binding : ItemDesignViewHolderGridBinding) : RecyclerView.ViewHolder(binding.root), EditTemplatesContract.DesignItemView {
    val layout: ConstraintLayout = binding.root
    val imageView : ImageView = binding.imageViewDesign


    override fun setImage(imageUrl: String, isUserPhoto: Boolean) {
        // The scale type change and the request are posted, so they run on the view's message
        // queue after the current binding work.
        imageView.post {
            // User photos are cropped to fill the cell, while other images are fitted whole inside
            // it.
            if (!isUserPhoto) imageView.scaleType = ImageView.ScaleType.FIT_CENTER else imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            SingletonImageLoader.get(imageView.context).enqueue(ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .apply { error(R.drawable.ic_img_placeholder_stack) }
                .build())
        }
    }

    override fun setOnClickListener(onClickListener: () -> Unit) {
        itemView.setOnClickListener { onClickListener() }
    }

    override fun setSelected(selected: Boolean) {
        itemView.isSelected = selected
    }

    override fun setLoadingImage() {
        imageView.post {
            SingletonImageLoader.get(imageView.context)
                .enqueue(
                    ImageRequest.Builder(imageView.context)
                        .data(R.drawable.img_placeholder)
                        .target(imageView)
                        .build()
                )
        }
    }

    override fun setLoadingViewSize() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        // A 4:4 ratio is square, and the "W," prefix makes the width the side that is computed
        // from the other one.
        constraintSet.setDimensionRatio(imageView.id, "W, 4:4")
        constraintSet.applyTo(layout)
    }

    override fun setViewSize(productTemplate: ProductTemplate?, product: IProduct?, isVertical:Boolean) {
        val ratioStr = if (productTemplate != null) {
            // A template without a thumbnail returns here, leaving the ratio that was set before.
            productTemplate.thumbnail?: return
            val width = productTemplate.thumbnail?.width
            val height = productTemplate.thumbnail?.height
            "W, $width:$height"
        } else {
            // The cover ratio has no "W," prefix, so the layout decides for itself which side to
            // compute; a missing cover size becomes 0.
            if(product?.isPhotoBookProduct() == true){
                val width = product?.getProductMetaData()?.photoBookMetaData?.cover?.width ?: 0
                val height = product.productMetaData?.photoBookMetaData?.cover?.height ?: 0
                "$width:$height"
            } else {
                val width = product?.getPixelWidth(false) ?: 0
                val height = product?.getPixelHeight(false) ?: 0
                // For example, a 1800×1200 product gives "W, 1200:1800" in vertical mode and "W,
                // 1800:1200" otherwise, whatever the order of the product's own width and height.
                val maxLength = max(width, height)
                val minLength = min(width, height)

                if(isVertical) "W, $minLength:$maxLength" else "W, $maxLength:$minLength"
            }
        }

        // The current constraints are cloned so that only the image's ratio changes when they are
        // applied again.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)
        constraintSet.setDimensionRatio(imageView.id, ratioStr)
        constraintSet.applyTo(layout)

        // `params` and `imageParams` are the same object; writing the ratio into it and assigning
        // it back asks the view for a new layout.
        val params = imageView.layoutParams
        val imageParams = imageView.layoutParams as? ConstraintLayout.LayoutParams
        imageParams?.dimensionRatio = ratioStr
        imageView.layoutParams = params
    }

}
