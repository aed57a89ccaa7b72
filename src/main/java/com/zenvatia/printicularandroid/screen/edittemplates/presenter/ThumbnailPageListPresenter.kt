/*
 * Presents template page configurations as selectable page thumbnails. For each position, bindView
 * builds ThumbnailViewSettings and marks the row that matches selectedIndex. It also installs a
 * click handler that moves selectedIndex and reports the old and new index to selectionListener.
 * setTemplatePageConfigurations replaces the list that both bindView and getItemCount read, and
 * leaves selectedIndex unchanged.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator

class ThumbnailPageListPresenter(
        private val orderItem: V2OrderItem,
        private val product: IProduct,
        templatePageConfigurations: List<TemplatePageConfiguration>,
        override var selectionListener: (Int, Int) -> Unit
) : EditTemplatesContract.ThumbnailPageListPresenter {

    private var templatePageConfigurations: List<TemplatePageConfiguration> = templatePageConfigurations
    override var selectedIndex = 0

    override fun bindView(holder: EditTemplatesContract.ThumbnailPageViewHolder, position: Int) {
        // Negative positions such as -1 bind nothing, but a position at or beyond the list size
        // still throws on the lookup below.
        if (position < 0) return

        val configuration = templatePageConfigurations[position]
        holder.bindView(getThumbnailViewSettings(configuration, position))
        holder.setSelected(position == selectedIndex)
        holder.setOnClickListener { index ->
            val previousIndex = selectedIndex
            selectedIndex = index
            selectionListener(previousIndex, selectedIndex)
        }
        // Unnamed pages fall back to a one-based label, so position 0 becomes Page 1.
        holder.setName(configuration.page?.name ?: "Page ${position + 1}")
    }

    override fun getItemCount() = templatePageConfigurations.size

    override fun setTemplatePageConfigurations(
            templatePageConfigurations: List<TemplatePageConfiguration>
    ) {
        this.templatePageConfigurations = templatePageConfigurations
    }

    private fun getThumbnailViewSettings(pageConfiguration: TemplatePageConfiguration, currentIndex: Int): ThumbnailViewSettings {
        val builder = ThumbnailViewSettings.Builder(orderItem, product)
        // A hasFrame() result of false or null enables the shadow; only true skips it.
        if (product.hasFrame() != true) {
            builder.enableShadow()
        }

        if (pageConfiguration.selectedTemplate != null) {
            builder.enableProductTemplate(
                    pageConfiguration.selectedTemplate,
                    false,
                    null,
                    pageConfiguration.regionConfigurations,
                    pageConfiguration.page
            )
        } else {
            // Without a selected template, sizing comes from whether the product photo is
            // portrait, together with the region configurations.
            builder.setViewSize(ImageSizeCalculator().isPortrait(orderItem.getPhoto(product)),
                    pageConfiguration.regionConfigurations)
        }
        builder.enableSelectionDetection()

        return builder.build()
    }
}
