/*
 * Binds one photo cell in either a regular or a staggered grid layout. Both binding constructors
 * fill the same three view fields. bind then loads the image through Coil, shows a tick when the
 * photo is already chosen in the order, and shows a highlight for Google photos with a high print
 * score. unbind disposes the Coil request for the thumbnail, so an older load cannot land after
 * the cell is rebound.
 */
package com.zenvatia.printicularandroid.screen.addphotos.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.placeholder
import coil3.size.ViewSizeResolver
import coil3.target.ImageViewTarget
import coil3.util.CoilUtils
import com.zenvatia.photokit.models.GooglePhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.googlephotos.QualityScore
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemThumbnailBinding
import com.zenvatia.printicularandroid.databinding.ItemThumbnailStaggeredBinding
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.util.GeneralUtils

class ThumbnailViewHolder : RecyclerView.ViewHolder {

    lateinit var thumbnail: ImageView
    lateinit var tick: ImageView
    private lateinit var highlight: TextView

    /**
     * This constructor sets none of the lateinit views, so calling bind on a holder built this way
     * throws.
     */
    constructor(view: View) : super(view)

    constructor(binding: ItemThumbnailBinding) : this(binding.root) {
        thumbnail = binding.ivThumbnail
        tick = binding.ivTick
        highlight = binding.tvHighlight
    }

    constructor(binding: ItemThumbnailStaggeredBinding) : this(binding.root) {
        thumbnail = binding.ivThumbnail
        tick = binding.ivTick
        highlight = binding.tvHighlight
    }

    fun bind(photo: Photo, orderItems: List<V2OrderItem>, isSinglePhotoOrderItem: Boolean, useStaggeredGrid: Boolean) {
        // Staggered cells keep the whole photo visible, while the regular grid crops it to fill
        // the cell.
        thumbnail.scaleType = if (useStaggeredGrid) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP

        // load the photo to the image view
        val request = ImageRequest.Builder(thumbnail.context)
            .data(photo.thumbnailUri)
            .size(ViewSizeResolver(thumbnail))
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .placeholder(R.drawable.img_placeholder)
            .error(R.drawable.img_placeholder)
            .target(ImageViewTarget(thumbnail))
            .build()
        // The request is sized to the ImageView, uses the placeholder both while loading and on
        // error, and is queued to load asynchronously.
        SingletonImageLoader.get(thumbnail.context).enqueue(request)

        // show the tick if this photo is part of any selected photos in the order item
        tick.visibility = View.INVISIBLE
        // Each order item is cast to PhotoFirstOrderItem, so any other type throws here. The loop
        // stops at the first match. Otherwise, only the first line item of the first order item is
        // checked.
        if(isSinglePhotoOrderItem) {
            for (orderItem in orderItems) {
                orderItem as PhotoFirstOrderItem
                if (GeneralUtils.isTheSamePhoto(photo, orderItem)) {
                    tick.visibility = View.VISIBLE
                    break
                }
            }
        } else {
            orderItems.firstOrNull()?.lineItems?.firstOrNull()?.let { collageLineItem ->
                if(collageLineItem.photos.any { photo == it }) { tick.visibility = View.VISIBLE }
            }
        }

        // Reset before the check so a recycled cell does not keep the highlight from its previous
        // photo.
        highlight.visibility = View.INVISIBLE
        if (photo is GooglePhoto && photo.printScore == QualityScore.HIGH) {
            highlight.visibility = View.VISIBLE
        }
    }

    fun unbind() {
        CoilUtils.dispose(thumbnail)
    }
}
