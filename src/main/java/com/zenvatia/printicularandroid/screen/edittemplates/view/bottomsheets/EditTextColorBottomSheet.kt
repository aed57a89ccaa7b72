/*
 * Lets the user pick a text region's colour from the region's textColors list. bind installs a
 * RecyclerView adapter that hands each row to ColorListPresenter. The presenter paints the swatch,
 * marks the entry whose hex equals the current colour, and sends taps to onColorSelected. Each tap
 * goes through applyChange and then redraws the whole list so the highlight moves; a tap never
 * closes the sheet.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemTextColorBinding
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextEditBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * Changes the colour of a text region's text to one of the region's colours.
 */
class EditTextColorBottomSheet(
    binding: ModalBottomSheetTextEditBinding,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : TextEditingBottomSheet(binding, baseBottomSheetActionListener), EditTemplatesContract.EditTextColorView {

    override fun bind() {
        setTitle(root.context.getString(R.string.edit_template_color_title))
        binding.recyclerViewOptions.visibility = View.VISIBLE
        // A new presenter and adapter are made on each bind, so the list reads the region given to
        // the latest init.
        val listPresenter = ColorListPresenter()
        binding.recyclerViewOptions.adapter = object : RecyclerView.Adapter<ColorViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ColorViewHolder(ItemTextColorBinding.inflate(LayoutInflater.from(parent.context), parent, false))

            override fun onBindViewHolder(holder: ColorViewHolder, position: Int) = listPresenter.bindColorView(holder, position)

            override fun getItemCount() = listPresenter.itemCount
        }
    }

    override fun onColorSelected(color: IColor) {
        val oldColor = textRegionConfig.color
        // The result is not checked: a refused colour is undone inside applyChange, and the redraw
        // below then shows the old colour as selected.
        applyChange({ this.color = color }, { this.color = oldColor })
        binding.recyclerViewOptions.adapter?.notifyDataSetChanged()
    }

    private inner class ColorListPresenter : EditTemplatesContract.TextColorListPresenter {
        override fun bindColorView(holder: EditTemplatesContract.TextColorViewHolder, position: Int) {
            // Rows index textRegionConfig.textColors directly, the same list itemCount measures,
            // so positions stay in range.
            val color = textRegionConfig.textColors[position]
            // A colour with no hex is painted with DEFAULT_COLOR.
            holder.setColor(color.hex ?: DEFAULT_COLOR)
            // Selection is judged by hex string. Two entries with the same hex both show as
            // selected, and a null hex matches a null current hex.
            holder.setSelected(color.hex == textRegionConfig.currentSettings.color.hex)
            holder.setOnClickListener { onColorSelected(color) }
        }

        override val itemCount: Int
            get() = textRegionConfig.textColors.size
    }

    private class ColorViewHolder(binding: ItemTextColorBinding) : RecyclerView.ViewHolder(binding.root),
        EditTemplatesContract.TextColorViewHolder {
        private val swatch = binding.viewColor

        override fun setColor(color: String) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each hex reaching here must be in a form it accepts.
            swatch.setBackgroundColor(Color.parseColor(color))
        }

        override fun setSelected(selected: Boolean) {
            itemView.isSelected = selected
            // The selected row shows the accent colour behind its swatch; other rows are
            // transparent, which also clears the mark on recycled rows.
            itemView.setBackgroundResource(if (selected) R.color.colorAccent else android.R.color.transparent)
        }

        override fun setOnClickListener(action: () -> Unit) {
            itemView.setOnClickListener { action() }
        }
    }

    companion object {
        private const val DEFAULT_COLOR = "#000000"
    }
}
