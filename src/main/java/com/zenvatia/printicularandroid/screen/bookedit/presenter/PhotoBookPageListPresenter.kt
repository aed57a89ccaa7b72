/*
 * Binds the rows of the photo book editor list and reorders its photo pages. getPageIndex maps
 * each photo row to an index into the line item's page configurations. bindPageListView picks a
 * frame type for that page and passes settings from getThumbnailViewSettings to the holder. insert
 * and swap change the configurations and the line item's photos together, so both lists stay
 * aligned by index.
 */
package com.zenvatia.printicularandroid.screen.bookedit.presenter

import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.extensions.getCoverImage
import com.zenvatia.printicularandroid.extensions.getFirstPage
import com.zenvatia.printicularandroid.extensions.getInsideCoverImage
import com.zenvatia.printicularandroid.extensions.getLastPage
import com.zenvatia.printicularandroid.extensions.getStaticPageCount
import com.zenvatia.printicularandroid.extensions.getWindowCoverImage
import com.zenvatia.printicularandroid.extensions.isCustomCoverAvailable
import com.zenvatia.printicularandroid.extensions.isLastPageAvailable
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import java.util.Collections

/**
 * The rows of the book editor: the info row, the product's fixed pages (cover, window cover, first
 * page or inside cover, last page) and one page per photo of the line item, in the line item's
 * order. A custom cover is the first photo's page, shown where the cover goes.
 */
class PhotoBookPageListPresenter(
    private val orderItem: V2OrderItem,
    private val lineItem: V2LineItem,
    private val product: IProduct
) : PhotoBookEditContract.PageListPresenter {

    /**
     * When the line item has no configurations, each read returns a new empty list. No photo pages
     * are then counted, and insert and swap do nothing.
     */
    private val pageConfigurations: MutableList<TemplatePageConfiguration>
        get() = lineItem.pageConfigurations ?: mutableListOf()

    override fun getItemCount(): Int {
        val lastPage = if (showLastPage()) 1 else 0
        // Example: 3 static pages, 20 photo pages and a last page give 24 rows.
        return product.getStaticPageCount() + pageConfigurations.size + lastPage
    }

    override fun bindCoverPageView(holder: PhotoBookEditContract.StaticPageViewHolder, position: Int) {
        holder.updateStaticPageView(product.getCoverImage())
        holder.updateCoverPageText()
    }

    override fun bindFirstPageView(holder: PhotoBookEditContract.StaticPageViewHolder, position: Int) {
        holder.updateStaticPageView(product.getFirstPage())
        holder.updateFirstPageText()
    }

    override fun bindInfoPageView(holder: PhotoBookEditContract.InfoPageViewHolder, position: Int) {}

    override fun bindInsideCoverView(holder: PhotoBookEditContract.StaticPageViewHolder, position: Int) {
        holder.updateStaticPageView(product.getInsideCoverImage())
        holder.updateFirstPageText()
    }

    override fun bindLastPageView(holder: PhotoBookEditContract.StaticPageViewHolder, position: Int) {
        holder.updateStaticPageView(product.getLastPage())
        holder.updateLastPageText()
    }

    override fun bindPageListView(holder: PhotoBookEditContract.PageListViewHolder, position: Int) {
        val page = getPageIndex(position)
        // Positions with no configuration, such as one past the photo pages, bind nothing.
        val configuration = pageConfigurations.getOrNull(page) ?: return
        // Page 0 is the custom cover only when the product offers one. Its row then shows the
        // cover text instead of a page number.
        val isCustomCover = product.isCustomCoverAvailable() && page == 0
        // Pages alternate right and left, the first page of the book being a right-hand page.
        val frameType = when {
            isCustomCover -> FrameType.CUSTOM_COVER
            page % 2 == 0 -> FrameType.RIGHT_PAGE
            else -> FrameType.LEFT_PAGE
        }
        holder.clearSelectedRegion()
        holder.updateThumbnailView(getThumbnailViewSettings(configuration, frameType), orderItem, product, configuration.photo)
        if (isCustomCover) {
            holder.updateCoverPageText()
        } else {
            holder.updatePageNumber(page)
        }
        // Without a frame that fits this photo, product and frame type, the holder's frame image
        // is hidden.
        if (ProductUtils.getSuitableFrame(configuration.photo, product, frameType) == null) {
            holder.hideFrameImage()
        }
    }

    override fun bindWindowCoverView(holder: PhotoBookEditContract.WindowCoverViewHolder, position: Int) {
        // The window cover shows the first page's photo; with no pages it binds nothing.
        val configuration = pageConfigurations.firstOrNull() ?: return
        holder.updateStaticPageView(product.getWindowCoverImage())
        holder.updateThumbnailView(getThumbnailViewSettings(configuration, FrameType.WINDOW_COVER), orderItem, product, configuration.photo)
        holder.updateCoverPageText()
    }

    override fun insert(from: Int, to: Int) {
        // Moves one page and its photo to a new index while the rest shift. Example: pages A B C D
        // with from 0 and to 2 become B C A D. Equal or out-of-range indices leave both lists
        // unchanged.
        if (from == to || from !in pageConfigurations.indices || to !in pageConfigurations.indices) return
        pageConfigurations.add(to, pageConfigurations.removeAt(from))
        lineItem.photos.add(to, lineItem.photos.removeAt(from))
    }

    override fun swap(from: Int, to: Int) {
        // Exchanges two pages and their photos; out-of-range indices change nothing.
        if (from !in pageConfigurations.indices || to !in pageConfigurations.indices) return
        Collections.swap(pageConfigurations, from, to)
        Collections.swap(lineItem.photos, from, to)
    }

    override fun showLastPage(): Boolean = product.isLastPageAvailable()

    /**
     * The page of the photos shown at this adapter position.
     */
    private fun getPageIndex(position: Int): Int {
        // Example: with 3 static pages, position 3 is page 0. With a custom cover, position 1 is
        // also page 0.
        return if (product.isCustomCoverAvailable() && position == 1) {
            0
        } else {
            position - product.getStaticPageCount()
        }
    }

    private fun getThumbnailViewSettings(configuration: TemplatePageConfiguration, frameType: FrameType): ThumbnailViewSettings {
        val builder = ThumbnailViewSettings.Builder(orderItem, product)
            .setFrameType(frameType)
            .enableSelectionDetection()
        // The frame resource is set only when a suitable frame with an image exists.
        ProductUtils.getSuitableFrame(configuration.photo, product, frameType)?.productImageFrame?.let {
            builder.setFrameResource(true, it)
        }
        val template = configuration.selectedTemplate
        // A page with a selected template is drawn from its region configurations and template
        // page. Otherwise the view size follows whether the photo is portrait.
        if (template != null) {
            builder.enableProductTemplate(
                template,
                regionConfigurations = configuration.regionConfigurations,
                productTemplatePage = configuration.page
            )
        } else {
            builder.setViewSize(ImageSizeCalculator().isPortrait(configuration.photo), configuration.regionConfigurations)
        }
        return builder.build()
    }
}
