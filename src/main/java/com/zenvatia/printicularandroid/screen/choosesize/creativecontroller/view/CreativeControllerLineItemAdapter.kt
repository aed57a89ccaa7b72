/*
 * Connects the line-item list presenter to a RecyclerView. It inflates one row binding per holder,
 * forwards binding and the item count to the presenter, and unbinds a holder's thumbnail when its
 * row is recycled.
 */
package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemCreativeControllerLineItemBinding
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.CreativeControllerContract

class CreativeControllerLineItemAdapter(private val listPresenter: CreativeControllerContract.LineItemListPresenter) :
    RecyclerView.Adapter<CreativeControllerLineItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreativeControllerLineItemViewHolder {
        val itemCreativeControllerLineItemBinding = ItemCreativeControllerLineItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CreativeControllerLineItemViewHolder(itemCreativeControllerLineItemBinding)
    }

    override fun onBindViewHolder(holder: CreativeControllerLineItemViewHolder, position: Int) {
        // Negative positions are ignored, so the presenter only receives indexes from zero up.
        if (position < 0) return

        listPresenter.bindView(holder, position)
    }

    override fun onViewRecycled(holder: CreativeControllerLineItemViewHolder) {
        // unbind reaches the thumbnail created during binding, so a holder must have been bound
        // before it is recycled.
        super.onViewRecycled(holder)
        holder.unbind()
    }

    override fun getItemCount(): Int {
        return listPresenter.getItemCount()
    }
}
