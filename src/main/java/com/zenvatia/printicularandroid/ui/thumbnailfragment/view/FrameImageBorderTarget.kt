/*
 * Coil target for the frame view. On success it turns the image into a drawable bounded to the
 * image's pixel size and shows it in the holder's frame view. It then asks the presenter to handle
 * text.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.widget.ImageView
import coil3.Image
import coil3.asDrawable
import com.galvaren.printicularsdk.model.jsonapi.base.IBorder
import com.zenvatia.printicularandroid.service.imagepreloader.PriorityImageViewTarget

internal class FrameImageBorderTarget(
    private val holder: ThumbnailViewHolder,
    private val border: IBorder?,
    view: ImageView,
) : PriorityImageViewTarget(view) {
    override fun onSuccess(result: Image) {
        super.onSuccess(result)
        val drawable = result.asDrawable(holder.frameImageView.resources).apply {
            setBounds(0, 0, result.width, result.height)
        }

        // Without a border the drawable is shown as-is; with one, the view gets the bitmap
        // returned by drawBorderOnImage.
        if (border == null) {
            holder.frameImageView.setImageDrawable(drawable)
        } else {
            holder.frameImageView.setImageBitmap(holder.drawBorderOnImage(drawable, border))
        }

        holder.presenter.handleText()
    }
}
