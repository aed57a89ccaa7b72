/*
 * Shows one filter chip: a name, a tap passed on to an action the caller supplies, and selection
 * shown both by the view's selected state and by a bold typeface. To move the mark, the caller
 * sets it on both the old chip and the new one.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders

import android.graphics.Typeface
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemDesignFilterBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * A tag chip above the designs; the selected one is marked and bold.
 */
class DesignFilterViewHolder(binding: ItemDesignFilterBinding) : RecyclerView.ViewHolder(binding.root),
    EditTemplatesContract.DesignFilterItemView {

    private val nameTextView = binding.textViewFilterName

    override fun setName(name: String) {
        nameTextView.text = name
    }

    override fun setOnClickListener(action: () -> Unit) {
        // Each call replaces the earlier listener, so a reused holder runs only the latest action.
        itemView.setOnClickListener { action() }
    }

    override fun setSelected(selected: Boolean) {
        itemView.isSelected = selected
        nameTextView.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
