/*
 * Shows one image preview row: each call to setImage resets the row's scale type and queues a load
 * of the given Uri into its ImageView through the app-wide shared image loader.
 */
package com.zenvatia.printicularandroid.ui.imagepreview

import android.net.Uri
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.target
import com.zenvatia.printicularandroid.databinding.ItemPreviewBinding

class PreviewViewHolder(
    binding: ItemPreviewBinding
) : RecyclerView.ViewHolder(binding.root) {

    private val imageView: ImageView = binding.previewImageView

    fun setImage(imageUri: Uri) {
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        val loader: ImageLoader = SingletonImageLoader.get(imageView.context)
        // Previews are always loaded fresh, bypassing both caches
        val request = ImageRequest.Builder(imageView.context)
            .data(imageUri)
            .target(imageView)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
        // The load is asynchronous, so the ImageView is filled only after setImage has returned.
        loader.enqueue(request)
    }
}
