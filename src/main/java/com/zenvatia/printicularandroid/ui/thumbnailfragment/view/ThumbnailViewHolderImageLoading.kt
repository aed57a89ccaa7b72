/*
 * Loads the thumbnail photo into the holder's photo view and hands the result to
 * ThumbnailImageTarget, which applies the saved crop matrix or the default fit. It suspends in
 * awaitViewLayoutSettled first. enqueue does not wait, so this function returns before the image
 * loads.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.Precision
import coil3.size.ViewSizeResolver

internal suspend fun ThumbnailViewHolder.loadImageAsync(
    resource: String,
    isFixedItem: Boolean,
    cropMatrix: FloatArray?,
) {
    awaitViewLayoutSettled(photoImageView)

    val context = photoImageView.context
    val request = ImageRequest.Builder(context)
        .data(resource)
        .allowHardware(false)
        .size(ViewSizeResolver(photoImageView))
        .precision(Precision.EXACT)
        .target(
            ThumbnailImageTarget(
                holder = this,
                isFixedItem = isFixedItem,
                cropMatrix = cropMatrix,
                view = photoImageView,
            )
        )
        .build()

    SingletonImageLoader.get(context).enqueue(request)
}
