/*
 * A `RecyclerView` row for one image filter. The presenter gives it a string resource for the
 * name, a photo to preview and a `FilterType` whose colour matrix tints that preview. Selection is
 * shown by setting the row's selected state and making the name bold. A click on the row calls the
 * supplied lambda.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface

import androidx.recyclerview.widget.RecyclerView

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.databinding.ItemImageFilterViewHolderBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType

class FilterViewHolder(binding : ItemImageFilterViewHolderBinding) : RecyclerView.ViewHolder(binding.root), EditTemplatesContract.ImageFilterView {
    private val filterNameTextView = binding.textViewImageFilterName
    private val filterImageView = binding.imageViewImageFilter

    /**
     * `filterName` is a string resource id, so the `setText(Int)` overload looks up the text.
     */
    override fun setFilterName(filterName: Int) {
        filterNameTextView.setText(filterName)
    }

    override fun setSelected(selected: Boolean) {
        itemView.isSelected = selected

        if (selected) {
            filterNameTextView.typeface = Typeface.DEFAULT_BOLD
        } else {
            filterNameTextView.typeface = Typeface.DEFAULT
        }
    }

    override fun setFilterImage(filterImage: Photo?, filterType: FilterType) {
        // The preview photo is loaded in the background by Coil's shared image loader into the
        // image view.
        SingletonImageLoader.get(filterImageView.context)
            .enqueue(
                ImageRequest.Builder(
                    filterImageView.context
                )
                    .data(filterImage?.uri)
                    .target(filterImageView)
                    .build()
            )
        // The colour filter is set on the `ImageView` itself rather than on the image, so it
        // applies to whatever drawable the load delivers later.
        filterImageView.colorFilter =
            ColorMatrixColorFilter(ColorMatrix(filterType.matrixValues))
    }

    override fun setOnClickListener(onClickListener: () -> Unit) {
        // Setting the listener replaces the one left from an earlier bind of this recycled view.
        itemView.setOnClickListener { onClickListener() }
    }

}
