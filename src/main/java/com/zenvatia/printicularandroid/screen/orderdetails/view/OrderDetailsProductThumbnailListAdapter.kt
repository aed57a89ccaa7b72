/*
 * Feeds a list of images into thumbnail holders, one cell per image, handing each image's URL to
 * its holder to load.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galvaren.printicularsdk.model.jsonapi.V2Image
import com.zenvatia.printicularandroid.databinding.ItemOrderDetailsThumbnailBinding

class OrderDetailsProductThumbnailListAdapter(
    private val images: List<V2Image>
) : RecyclerView.Adapter<OrderDetailsThumbnailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailsThumbnailViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemOrderDetailsThumbnailBinding.inflate(inflater, parent, false)
        return OrderDetailsThumbnailViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OrderDetailsThumbnailViewHolder, position: Int) {
        // Returns without binding, instead of throwing, if the position is past the end of the
        // list.
        val image = images.getOrNull(position) ?: return
        // A missing URL becomes an empty string, so the holder is always given a non-null value.
        holder.setThumbnail(image.url ?: "")
    }

    override fun getItemCount(): Int = images.size
}
