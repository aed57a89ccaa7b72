/*
 * Lets the user pick the font of a text region. Only the region's fonts that are marked available
 * and whose file exists on disk are listed. bind refreshes that filtered list in FontListPresenter
 * and installs an adapter over it. Each row shows the font's name drawn in its own typeface, in
 * bold when it is the current font. A tap goes through applyChange and redraws the list, leaving
 * the sheet open.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemTextFontBinding
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextEditBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import java.io.File

/**
 * Changes the font of a text region's text to one of the region's fonts that has been downloaded;
 * each font's name is written in that font.
 */
class EditTextFontBottomSheet(
    binding: ModalBottomSheetTextEditBinding,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : TextEditingBottomSheet(binding, baseBottomSheetActionListener), EditTemplatesContract.EditTextFontView {

    /**
     * One presenter lasts for the sheet's lifetime; its font list is refilled on each bind.
     */
    private val listPresenter = FontListPresenter()

    override fun bind() {
        setTitle(root.context.getString(R.string.edit_template_font_title))
        binding.recyclerViewOptions.visibility = View.VISIBLE
        // Must run before the adapter is set so that itemCount reflects this region's fonts; until
        // the first call the list is empty.
        listPresenter.updateAvailableFonts()
        binding.recyclerViewOptions.adapter = object : RecyclerView.Adapter<FontViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                FontViewHolder(ItemTextFontBinding.inflate(LayoutInflater.from(parent.context), parent, false))

            override fun onBindViewHolder(holder: FontViewHolder, position: Int) = listPresenter.bindFontView(holder, position)

            override fun getItemCount() = listPresenter.itemCount
        }
    }

    override fun onFontSelected(font: IFont) {
        val oldFont = textRegionConfig.font
        // A refused font is undone inside applyChange, and the redraw then shows the previous font
        // as still selected.
        applyChange({ this.font = font }, { this.font = oldFont })
        binding.recyclerViewOptions.adapter?.notifyDataSetChanged()
    }

    private inner class FontListPresenter : EditTemplatesContract.TextFontListPresenter {
        /**
         * The usable fonts as of the last updateAvailableFonts. Later changes to
         * textRegionConfig.fonts are not seen until the next bind.
         */
        private var fonts: List<IFont> = emptyList()

        override fun bindFontView(holder: EditTemplatesContract.TextFontViewHolder, position: Int) {
            val font = fonts[position]
            // The filter in updateAvailableFonts leaves only fonts with a non-null localPath, so
            // the empty-path fallback never applies to listed fonts.
            holder.setFont(font.name ?: "", font.localPath ?: "", font)
            // Fonts are matched by name, so a current font with no name matches a listed font that
            // also has no name.
            holder.setSelected(font.name == textRegionConfig.currentSettings.font?.name)
            holder.setOnClickListener { onFontSelected(font) }
        }

        override val itemCount: Int
            get() = fonts.size

        override fun updateAvailableFonts() {
            // Keeps a font only when isAvailable is true and its localPath names an existing file.
            // A null path gives null, which is not equal to true, so that font is dropped. The
            // order of textRegionConfig.fonts is kept.
            fonts = textRegionConfig.fonts.filter { it.isAvailable && it.localPath?.let { path -> File(path).exists() } == true }
        }
    }

    private class FontViewHolder(binding: ItemTextFontBinding) : RecyclerView.ViewHolder(binding.root),
        EditTemplatesContract.TextFontViewHolder {
        private val nameTextView = binding.textViewFontName

        override fun setFont(fontName: String, fontLocation: String, fontInfo: IFont) {
            nameTextView.text = fontName
            // Typeface.createFromFile throws a RuntimeException when the file cannot be loaded as
            // a font; the name is then shown in the default typeface.
            nameTextView.typeface = try {
                Typeface.createFromFile(fontLocation)
            } catch (exception: RuntimeException) {
                Typeface.DEFAULT
            }
        }

        override fun setSelected(selected: Boolean) {
            itemView.isSelected = selected
            // bindFontView calls setFont first, so the bold or normal style is applied to the
            // freshly loaded typeface and a recycled row does not keep an earlier bold.
            nameTextView.setTypeface(nameTextView.typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }

        override fun setOnClickListener(action: () -> Unit) {
            itemView.setOnClickListener { action() }
        }
    }
}
