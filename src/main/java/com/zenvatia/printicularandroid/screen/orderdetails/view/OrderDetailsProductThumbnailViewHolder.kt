/*
 * Binds one grouped product row: a label combining quantity and name, an unavailable marker
 * toggled through visibility, and a nested four-column grid of that product's thumbnails.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvaren.printicularsdk.model.jsonapi.V2Image
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemViewProductThumbnailGroupBinding
import com.zenvatia.printicularandroid.screen.orderdetails.OrderDetailContract

class OrderDetailsProductThumbnailViewHolder(binding: ItemViewProductThumbnailGroupBinding) : RecyclerView.ViewHolder(binding.root), OrderDetailContract.ProductThumbnailListView {

    private val recyclerView = binding.recyclerViewThumbnail
    private val textViewProductName = binding.textViewProductName
    private val textViewUnavailable = binding.textViewUnavailable

    override fun setGridAdapter(images: List<V2Image>) {
        // A new layout manager and adapter are made on every bind, so a recycled holder never
        // keeps the previous row's images.
        recyclerView.layoutManager = GridLayoutManager(itemView.context, 4)
        recyclerView.adapter = OrderDetailsProductThumbnailListAdapter(images)

    }

    override fun setProductName(name: String, quantity: String) {
        // The quantity arrives as a string and is parsed back to an Int for the format; text that
        // is not a whole number throws NumberFormatException.
        textViewProductName.text = itemView.context.getString(R.string.quantity_product_format, quantity.toInt(), name)
    }

    override fun showUnavailable() {
        textViewUnavailable.visibility = View.VISIBLE
    }

    override fun hideUnavailable() {
        textViewUnavailable.visibility = View.GONE
    }
}
