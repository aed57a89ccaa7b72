/*
 * Loads a product's frame image into the holder's frame view and hands the result to
 * FrameImageTarget, which positions the cover. It suspends in awaitViewLayoutSettled first. The
 * request sizes the image from the view and disallows hardware bitmaps. enqueue returns without
 * waiting for the image.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.ViewSizeResolver
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

internal suspend fun ThumbnailViewHolder.setFrameImageAsync(
    resource: String,
    product: IProduct,
) {
    awaitViewLayoutSettled(frameImageView)

    val context = frameImageView.context
    val request = ImageRequest.Builder(context)
        .data(resource)
        .allowHardware(false)
        .size(ViewSizeResolver(frameImageView))
        .target(
            FrameImageTarget(
                holder = this,
                product = product,
                view = frameImageView,
            )
        )
        .build()

    SingletonImageLoader.get(context).enqueue(request)
}
