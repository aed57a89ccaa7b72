/*
 * Shows one thumbnail by queuing an asynchronous load through Coil's shared image loader, and lets
 * the caller attach a click handler to the image.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.placeholder
import coil3.request.target

import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemOrderDetailsThumbnailBinding
import com.zenvatia.printicularandroid.screen.orderdetails.OrderDetailContract

class OrderDetailsThumbnailViewHolder(
        binding: ItemOrderDetailsThumbnailBinding
) : RecyclerView.ViewHolder(binding.root),
    OrderDetailContract.ThumbnailListView {

    private val imageView = binding.imageViewThumbnail

    override fun setThumbnail(url: String) {
        // Center-crop fills the whole view, trimming the edges of images whose aspect ratio
        // differs.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        with(SingletonImageLoader.get(imageView.context)) {
            // Targeting the view lets Coil show the placeholder at once and swap in the image when
            // the load finishes.
            enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(url)
                    .target(imageView)
                    .apply { placeholder(R.drawable.img_placeholder) }
                    .build()
            )
        }
    }

    override fun setOnClick(onClickListener: View.OnClickListener) {
        imageView.setOnClickListener(onClickListener)
    }
}
