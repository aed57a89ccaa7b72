/*
 * Shows a fixed page, such as a cover, inside cover, first page or last page, as a remote image
 * with a label. updateStaticPageView sizes the image view to the image frame's aspect ratio and
 * loads the URL with Coil, showing a progress bar during the load.
 */
package com.zenvatia.printicularandroid.screen.bookedit.view

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import coil3.load
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookStaticPageBinding
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract

/**
 * @see PhotoBookEditContract.StaticPageViewHolder
 */
class PhotoBookEditStaticPageViewHolder(val binding: ItemPhotoBookStaticPageBinding) : PhotoBookPageViewHolder(binding), PhotoBookEditContract.StaticPageViewHolder {
    private val tvPageNumber: TextView = binding.tvPageNumber
    private val context: Context = binding.root.context
    private var progressBar: ProgressBar = binding.flProgressBar.progressBar

    override fun updateStaticPageView(image: IProductImage?) {
        // Missing image data leaves both sides at 0. A frame of 800 by 600 gives "W, 800:600", so
        // the width follows the height at 4:3.
        val imageWidth = image?.productImageMetaData?.productImageFrame?.width ?: 0
        val imageHeight = image?.productImageMetaData?.productImageFrame?.height ?: 0
        (binding.ivPhoto.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "W, $imageWidth:$imageHeight"

        binding.ivPhoto.load(image?.url) {
            // The progress bar shows only while loading; success and failure both hide it.
            listener(
                onStart = {
                    progressBar.visibility = View.VISIBLE
                },
                onSuccess = { _, _ ->
                    progressBar.visibility = View.GONE
                },
                onError = { _, _ ->
                    progressBar.visibility = View.GONE
                }
            )
        }
    }

    override fun updateCoverPageText() {
        tvPageNumber.text = context.getString(R.string.front_cover)
    }

    /**
     * First and last pages share the blank label.
     */
    override fun updateFirstPageText() {
        tvPageNumber.text = context.getString(R.string.blank)
    }

    override fun updateLastPageText() {
        tvPageNumber.text = context.getString(R.string.blank)
    }
}
