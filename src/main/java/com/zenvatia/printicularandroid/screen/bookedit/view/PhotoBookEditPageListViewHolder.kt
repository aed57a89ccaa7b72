/*
 * Shows one editable book page or calendar month in the list. It wraps a ThumbnailViewHolder that
 * draws the page and turns taps into onClick calls with the page's frame type. updateThumbnailView
 * must run on each bind before taps matter, since it stores the settings whose frame type later
 * taps report. It also sets the flat styling and the edit icon by frame type. The label shows a
 * page number for photo books and a month name otherwise, and unbind passes through to the
 * thumbnail holder.
 */
package com.zenvatia.printicularandroid.screen.bookedit.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookPageBinding
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * @see PhotoBookEditContract.PageListViewHolder
 */
class PhotoBookEditPageListViewHolder(private val selectedCategory: CategoryListItem?,
                                      binding: ItemPhotoBookPageBinding,
                                      onClick: (FrameType) -> Unit) : PhotoBookPageViewHolder(binding), PhotoBookEditContract.PageListViewHolder {
    /**
     * Kept from the last updateThumbnailView call; it is null until then, and region taps are
     * ignored in that case.
     */
    internal var thumbnailViewSettings: ThumbnailViewSettings? = null
    private var layoutPage: ConstraintLayout = binding.layoutPage
    private val tvPageNumber: TextView = binding.tvPageNumber
    private val context: Context = binding.root.context
    private val ivEdit: ImageView = binding.ivEdit

    private var thumbnailViewHolder: ThumbnailViewHolder

    init {
        // Photo book pages get the default margin above and below; assigning layoutParams again
        // applies the change.
        if (selectedCategory == CategoryListItem.PHOTO_BOOKS) {
            with (binding.layoutPage.layoutParams as ConstraintLayout.LayoutParams) {
                val defaultMargin =
                    binding.root.resources.getDimensionPixelSize(R.dimen.default_margin)
                setMargins(0, defaultMargin, 0, defaultMargin)
                layoutPage.layoutParams = this
            }
        }

        // Both selection paths end in onClick, which the adapter turns into a call with the row's
        // current position.
        thumbnailViewHolder = ThumbnailViewHolder(binding.includeThumbnailDisplay, object : DesignActionListeners.SelectionListener {
            override fun onSelect(frameType: FrameType) {
                onClick(frameType)
            }

            // A tap on the page arrives as a region selection; the page is told by its frame type.
            override fun onItemSelected(productTemplateRegion: ProductTemplateRegion?) {
                thumbnailViewSettings?.frameType?.let { onSelect(it) }
            }
        })
    }
    override fun updateThumbnailView(
        thumbnailViewSettings: ThumbnailViewSettings,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?
    ) {
        // Stored before drawing so a tap on this page reports the new frame type.
        this.thumbnailViewSettings = thumbnailViewSettings
        if (thumbnailViewSettings.frameType == FrameType.LEFT_PAGE ||
            thumbnailViewSettings.frameType == FrameType.RIGHT_PAGE ||
            thumbnailViewSettings.frameType == FrameType.WINDOW_FIRST_PAGE ||
            thumbnailViewSettings.frameType == FrameType.CUSTOM_COVER) {
            layoutPage.elevation = 0f // These pages are drawn flat, without elevation or background
            layoutPage.setBackgroundColor(Color.TRANSPARENT)
        }

        // The edit icon appears only on a custom cover.
        if (thumbnailViewSettings.frameType == FrameType.CUSTOM_COVER) {
            ivEdit.visibility = View.VISIBLE
        } else {
            ivEdit.visibility = View.GONE
        }

        thumbnailViewHolder.setUpView(thumbnailViewSettings, orderItem, product, photo)
    }

    override fun hideFrameImage() {
        // Outside photo books this does nothing.
        if (selectedCategory == CategoryListItem.PHOTO_BOOKS) {
            thumbnailViewHolder.hideFrameImage()
            thumbnailViewHolder.hideBookFrameImage()
            ivEdit.visibility = View.GONE
        }
    }

    override fun clearSelectedRegion() {
        thumbnailViewHolder.clearSelectedRegion()
    }

    override fun updatePageNumber(pageNumber: Int) {
        if (selectedCategory == CategoryListItem.PHOTO_BOOKS) {
            // pageNumber counts from zero, so page 0 is labelled 1.
            tvPageNumber.text = "${pageNumber + 1}"
        } else {
            val calendar = Calendar.getInstance()
            // Avoid rolling over into the next month on days the target month lacks
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // Calendar months also count from zero: pageNumber 0 gives January and 11 gives
            // December, in the current year and the default locale.
            calendar.set(Calendar.MONTH, pageNumber)
            val formatter = SimpleDateFormat("MMMM")
            tvPageNumber.text = formatter.format(calendar.time)
        }
    }

    override fun updateCoverPageText() {
        tvPageNumber.text = context.getString(R.string.front_cover)
    }

    override fun unbind() {
        thumbnailViewHolder.unbind()
    }
}
