/*
 * Base for the sheets that each edit one setting of a text region. init stores the region, its
 * listener and its tracker, and remembers all five settings. It then hides every control, wires
 * Done and Cancel, calls the subclass's bind, and half expands the sheet. Subclasses make edits
 * through applyChange, which runs the listener's bounds test before showing a change. Cancel
 * writes back all five remembered settings.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextEditBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextAlignment
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * A sheet that changes one setting of a text region (text, size, colour, font or alignment). Each
 * change is shown on the page at once; Cancel puts back the settings the sheet was opened with,
 * Done keeps them.
 */
abstract class TextEditingBottomSheet(
    protected val binding: ModalBottomSheetTextEditBinding,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : BaseBottomSheet(binding.root, binding.textViewTitle, binding.recyclerViewOptions, baseBottomSheetActionListener),
    EditTemplatesContract.BaseTextEditingViewHolder {

    /**
     * Shows each change on the page and answers whether a configuration would overflow its region.
     */
    override lateinit var listener: DesignActionListeners.TextRegionConfigEditListener
    protected lateinit var textRegionConfig: TextRegionConfiguration
    protected var analyticsTracker: AnalyticsTracker? = null

    /**
     * The settings as they were when init ran; Cancel writes all five back, whichever one this
     * sheet edits.
     */
    private var originalText: String? = null
    private var originalTextSize: Int? = null
    private var originalColor: IColor? = null
    private var originalFont: IFont? = null
    private var originalAlignment: TextAlignment? = null

    override fun init(
        textRegionConfig: TextRegionConfiguration,
        configListener: DesignActionListeners.TextRegionConfigEditListener,
        analyticsTracker: AnalyticsTracker
    ) {
        this.textRegionConfig = textRegionConfig
        this.listener = configListener
        this.analyticsTracker = analyticsTracker
        originalText = textRegionConfig.text
        originalTextSize = textRegionConfig.textSize
        originalColor = textRegionConfig.color
        originalFont = textRegionConfig.font
        originalAlignment = textRegionConfig.alignment

        // One layout serves every subclass, so all controls are hidden here and each bind shows
        // only its own.
        binding.editTextText.visibility = View.GONE
        binding.layoutSize.visibility = View.GONE
        binding.recyclerViewOptions.visibility = View.GONE
        binding.layoutAlignment.visibility = View.GONE
        // Listeners are set again on each init; setOnClickListener replaces the previous one.
        binding.buttonDone.setOnClickListener { onDoneClicked() }
        // Cancel restores the region given to the latest init.
        binding.buttonCancel.setOnClickListener { onCancelClicked(this.textRegionConfig) }
        // bind runs after the originals are saved and the controls hidden, so it starts from the
        // new region with only its own control to show.
        bind()
        halfExpandBottomSheet()
    }

    /**
     * Shows this sheet's control for the current settings.
     */
    protected abstract fun bind()

    override fun onDoneClicked() {
        // Done keeps the settings as they stand, since applyChange has already shown each change.
        analyticsTracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.EDIT, "tap_text_done_button", null, null)
        hideBottomSheet()
    }

    override fun onCancelClicked(textRegionConfig: TextRegionConfiguration) {
        textRegionConfig.text = originalText
        textRegionConfig.textSize = originalTextSize
        textRegionConfig.color = originalColor
        textRegionConfig.font = originalFont
        textRegionConfig.alignment = originalAlignment
        // Redraws the region with the restored settings, without the bounds check that applyChange
        // makes.
        listener.updateView(textRegionConfig)
        hideBottomSheet()
    }

    /**
     * Applies a change and shows it, unless the text would no longer fit its region: then the
     * change is taken back and false returned.
     */
    protected fun applyChange(change: TextRegionConfiguration.() -> Unit, undo: TextRegionConfiguration.() -> Unit): Boolean {
        // The change is made on the live configuration first, because the bounds test is given the
        // configuration itself; undo must therefore restore exactly what change altered.
        textRegionConfig.change()
        if (listener.wouldUpdateBreachBounds(textRegionConfig)) {
            textRegionConfig.undo()
            return false
        }
        listener.updateView(textRegionConfig)
        return true
    }
}
