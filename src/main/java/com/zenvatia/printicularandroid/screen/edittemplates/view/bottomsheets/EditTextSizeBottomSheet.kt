/*
 * Lets the user set a text region's text size with a seek bar. The bar works in offsets from the
 * region's minimum size: bind maps sizes to progress, and the listener maps progress back to
 * sizes. Each move by the user goes through applyChange. A refused size snaps the bar back, and
 * the label always shows the size now in the settings.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import android.widget.SeekBar
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextEditBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * Changes the size of a text region's text, between the region's minimum and maximum; a size the
 * text would outgrow its region at is refused.
 */
class EditTextSizeBottomSheet(
    binding: ModalBottomSheetTextEditBinding,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : TextEditingBottomSheet(binding, baseBottomSheetActionListener), EditTemplatesContract.EditTextSizeView {

    private val minimumSize get() = textRegionConfig.minimumTextSize
    /**
     * With no maximum set, the top of the range is twice the default size; for example, a default
     * of 12 gives a maximum of 24.
     */
    private val maximumSize get() = textRegionConfig.maximumTextSize ?: (textRegionConfig.defaultSettings.textSize * 2)

    override fun bind() {
        setTitle(root.context.getString(R.string.edit_template_size_title))
        binding.layoutSize.visibility = View.VISIBLE
        // SeekBar progress starts at zero, so its max is the width of the range. For example,
        // minimum 8 and maximum 24 give a max of 16, and progress 4 means size 12.
        binding.seekBarSize.max = maximumSize - minimumSize
        // The old listener is removed so it is not called while progress is set from code.
        binding.seekBarSize.setOnSeekBarChangeListener(null)
        binding.seekBarSize.progress = textRegionConfig.currentSettings.textSize - minimumSize
        binding.textViewSize.text = textRegionConfig.currentSettings.textSize.toString()
        binding.seekBarSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only moves by the user count; progress set from code, such as the snap-back in
                // onSizeChanged, is ignored here.
                if (fromUser) onSizeChanged(progress + minimumSize)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun onSizeChanged(size: Int) {
        val oldSize = textRegionConfig.textSize
        if (!applyChange({ textSize = size }, { textSize = oldSize })) {
            // applyChange has already put the old size back, so the bar is moved back to match it.
            binding.seekBarSize.progress = textRegionConfig.currentSettings.textSize - minimumSize
        }
        binding.textViewSize.text = textRegionConfig.currentSettings.textSize.toString()
    }
}
