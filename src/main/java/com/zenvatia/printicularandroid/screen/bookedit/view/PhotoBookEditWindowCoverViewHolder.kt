/*
 * Shows the window-cover page of a photo book in a RecyclerView. The cover image is sized to its
 * product frame's aspect ratio and loaded with Coil while a progress bar is visible. The user's
 * photo is handed to an embedded ThumbnailViewHolder, and the page label is set to the front-cover
 * string. unbind passes straight through to that thumbnail holder.
 */
package com.zenvatia.printicularandroid.screen.bookedit.view

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import coil3.load

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookWindowCoverBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder

class PhotoBookEditWindowCoverViewHolder(private val binding: ItemPhotoBookWindowCoverBinding) :
    PhotoBookPageViewHolder(binding),
    PhotoBookEditContract.WindowCoverViewHolder {
    private val tvPageNumber: TextView = binding.tvPageNumber
    private val context = binding.root.context
    private var progressBar: ProgressBar = binding.flProgressBar.progressBar
    private var thumbnailViewHolder = ThumbnailViewHolder(binding.includeThumbnailDisplay)

    override fun updateStaticPageView(image: IProductImage?) {
        // A missing image, metadata or frame falls back to 0, which gives "W, 0:0". A 600x800
        // frame gives "W, 600:800", so ConstraintLayout works out the width from the height.
        val width = image?.productImageMetaData?.productImageFrame?.width ?: 0
        val height = image?.productImageMetaData?.productImageFrame?.height ?: 0

        val layoutParams = binding.ivPhoto.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = "W, $width:$height"

        // The URL is null when there is no image. The listener shows the progress bar on start and
        // hides it on error as well as on success.
        binding.ivPhoto.load(image?.url) {
            listener(
                onStart = { progressBar.visibility = View.VISIBLE },
                onError = { _, _ -> progressBar.visibility = View.GONE },
                onSuccess = { _, _ -> progressBar.visibility = View.GONE }
            )
        }
    }

    override fun updateThumbnailView(
        thumbnailViewSettings: ThumbnailViewSettings,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?
    ) {
        thumbnailViewHolder.setUpView(thumbnailViewSettings, orderItem, product, photo)
    }

    override fun updateCoverPageText() {
        tvPageNumber.text = context.getString(R.string.front_cover)
    }

    override fun unbind() {
        thumbnailViewHolder.unbind()
    }
}
