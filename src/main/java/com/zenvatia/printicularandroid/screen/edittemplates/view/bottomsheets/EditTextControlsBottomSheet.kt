/*
 * Shows the five controls for a chosen text region and passes each tap, with the region, to a
 * TextEditControlsListener, which opens the matching editing sheet. The click listeners are set in
 * the constructor but read textRegionConfig. init must therefore run before any button is tapped,
 * or the lateinit throws. Each tap logs an analytics event before calling the listener; nothing is
 * logged while no tracker has been given.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetTextControlsBinding
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration

/**
 * The choices for a selected text region: its text, size, colour, font or alignment, each opening
 * its own sheet.
 */
class EditTextControlsBottomSheet(
    binding: ModalBottomSheetTextControlsBinding,
    private val controlsListener: DesignActionListeners.TextEditControlsListener,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : BaseBottomSheet(binding.root, binding.textViewTitle, null, baseBottomSheetActionListener),
    EditTemplatesContract.EditTextControlsView {

    /**
     * Set by init and read by every button handler.
     */
    private lateinit var textRegionConfig: TextRegionConfiguration
    /**
     * Null until init, and while it is null log does nothing.
     */
    private var analyticsTracker: AnalyticsTracker? = null

    init {
        binding.buttonText.setOnClickListener { onTextClicked() }
        binding.buttonSize.setOnClickListener { onSizeClicked() }
        binding.buttonColor.setOnClickListener { onColorClicked() }
        binding.buttonFont.setOnClickListener { onFontClicked() }
        binding.buttonAlign.setOnClickListener { onAlignClicked() }
    }

    /**
     * Can be called again for another region; each call replaces the region and tracker that the
     * buttons use.
     */
    override fun init(productTemplateTextRegionConfiguration: TextRegionConfiguration, analyticsTracker: AnalyticsTracker) {
        textRegionConfig = productTemplateTextRegionConfiguration
        this.analyticsTracker = analyticsTracker
        setTitle(root.context.getString(R.string.edit_template_text_controls_title))
    }

    override fun onSizeClicked() {
        log("tap_text_size_button")
        controlsListener.onSizeSelected(textRegionConfig)
    }

    override fun onColorClicked() {
        log("tap_text_color_button")
        controlsListener.onColorSelected(textRegionConfig)
    }

    override fun onFontClicked() {
        log("tap_text_font_button")
        controlsListener.onFontSelected(textRegionConfig)
    }

    override fun onTextClicked() {
        log("tap_text_edit_button")
        controlsListener.onTextEditSelected(textRegionConfig)
    }

    override fun onAlignClicked() {
        log("tap_text_align_button")
        controlsListener.onAlignSelected(textRegionConfig)
    }

    /**
     * Logs a user-interaction event in the edit subcategory under the given action name, passing
     * null for the last two arguments.
     */
    private fun log(action: String) {
        analyticsTracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.EDIT, action, null, null)
    }
}
