/*
 * Connects the photo list presenter to a RecyclerView. It inflates one order-item row binding per
 * view holder, while the presenter supplies the row count and fills each row, so the adapter holds
 * no item data of its own.
 */
package com.zenvatia.printicularandroid.screen.newchoosesize.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemOrderItemViewHolderBinding
import com.zenvatia.printicularandroid.screen.newchoosesize.NewChooseSizeContract

class OrderItemAdapter(private val photoListPresenter: NewChooseSizeContract.PhotoListPresenter): RecyclerView.Adapter<OrderItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemViewHolder {
        // Passes false for attaching to the parent, because RecyclerView adds the row view itself.
        val binding = ItemOrderItemViewHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OrderItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OrderItemViewHolder, position: Int) {
        photoListPresenter.bind(holder, position)
    }

    override fun getItemCount(): Int {
        return photoListPresenter.getItemCount()
    }
}
