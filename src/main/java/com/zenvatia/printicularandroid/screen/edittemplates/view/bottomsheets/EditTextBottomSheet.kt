/*
 * Edits the words of a text region. bind fills the box from the region's current settings. Done
 * tries the typed text through applyChange and closes the sheet only if the text fits; otherwise
 * the sheet stays open with an error on the box.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextEditBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * Changes the words of a text region. Text that would not fit the region is refused.
 */
class EditTextBottomSheet(
    binding: ModalBottomSheetTextEditBinding,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : TextEditingBottomSheet(binding, baseBottomSheetActionListener), EditTemplatesContract.EditTextView {

    override fun bind() {
        setTitle(root.context.getString(R.string.edit_template_text_title))
        binding.editTextText.visibility = View.VISIBLE
        binding.editTextText.setText(textRegionConfig.currentSettings.text)
        // Clears any error left from an earlier refusal, because the same binding is bound again
        // on each init.
        binding.editTextText.error = null
    }

    override fun onDoneClicked() {
        val oldText = textRegionConfig.text
        val newText = binding.editTextText.text.toString()
        // The undo lambda puts back the text read before the change, so a refused text leaves the
        // region as it was.
        if (applyChange({ text = newText }, { text = oldText })) {
            super.onDoneClicked()
        } else {
            binding.editTextText.error = root.context.getString(R.string.edit_template_text_too_long)
        }
    }
}
