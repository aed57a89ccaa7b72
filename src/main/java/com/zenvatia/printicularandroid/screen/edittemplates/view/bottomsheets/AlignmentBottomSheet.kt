/*
 * Adds alignment controls to the shared text editing sheet. bind sets the title, shows the
 * alignment row and wires three buttons. Each button goes through align, which sets one
 * TextAlignment value on the current text region configuration.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextEditBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * Aligns a text region's text left, centred or right.
 */
class AlignmentBottomSheet(
    binding: ModalBottomSheetTextEditBinding,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : TextEditingBottomSheet(binding, baseBottomSheetActionListener), EditTemplatesContract.AlignmentControlsView {

    override fun bind() {
        setTitle(root.context.getString(R.string.edit_template_align_title))
        binding.layoutAlignment.visibility = View.VISIBLE
        // The lambdas read textRegionConfig at tap time, so they act on whichever region the sheet
        // holds then, not the one present at bind.
        binding.buttonAlignLeft.setOnClickListener { onLeftClicked(textRegionConfig) }
        binding.buttonAlignCenter.setOnClickListener { onCenterClicked(textRegionConfig) }
        binding.buttonAlignRight.setOnClickListener { onRightClicked(textRegionConfig) }
    }

    override fun onLeftClicked(textRegionConfig: TextRegionConfiguration) = align(TextAlignment.LEFT)

    override fun onCenterClicked(textRegionConfig: TextRegionConfiguration) = align(TextAlignment.CENTER)

    override fun onRightClicked(textRegionConfig: TextRegionConfiguration) = align(TextAlignment.RIGHT)

    private fun align(alignment: TextAlignment) {
        // The old value is captured before the change so the second lambda can put it back. For
        // example, tapping RIGHT while aligned LEFT passes one lambda that sets RIGHT and one that
        // restores LEFT.
        val oldAlignment = textRegionConfig.alignment
        applyChange({ this.alignment = alignment }, { this.alignment = oldAlignment })
    }
}
