/*
 * Declares the contracts for the photo book editing screen. The View shows and hides the product
 * and image-edit bottom sheets, renders pages and moves on to placing the order. The Presenter
 * exposes the order item, line item, selected product, client and print service, and reacts to
 * page taps and moves. The page-list presenter binds each kind of page (cover, first, info, inside
 * cover, window cover, regular, last) into its own view-holder type, and it reorders pages with
 * insert and swap.
 */
package com.zenvatia.printicularandroid.screen.bookedit

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.core.BaseView
import com.zenvatia.printicularandroid.core.IBasePresenter
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings

interface PhotoBookEditContract {
    interface View : BaseView {
        /**
         * frameType defaults to null, so callers with no frame can leave it out.
         */
        fun showEditImageBottomSheet(
            orderItem: V2OrderItem,
            selectedProduct: IProduct,
            photo: Photo,
            regionConfiguration: ImageRegionConfiguration,
            isDisplayTypeFitCenter: Boolean,
            frameType: FrameType? = null
        )

        fun renderComponentImages()

        fun showProductBottomSheet()

        fun hideProductBottomSheet()

        fun hideEditImageBottomSheet()

        fun updatePage(index: Int)

        /**
         * Both methods take the same three values: one sets up the list and the other refreshes it
         * with new ones.
         */
        fun initRecyclerView(orderItem: V2OrderItem, lineItem: V2LineItem, selectedProduct: IProduct)

        fun updateRecyclerView(orderItem: V2OrderItem, lineItem: V2LineItem, selectedProduct: IProduct)

        fun goToPlaceOrderScreen()
    }

    interface Presenter : IBasePresenter<View>, BaseCoroutine {
        /**
         * frameType defaults to null here too, matching the edit bottom sheet's parameter.
         */
        fun onPageClicked(index: Int, frameType: FrameType? = null)

        /**
         * Takes a source and a target position, like the from/to pairs of the page list's insert
         * and swap.
         */
        fun onPageMoved(from: Int, to: Int)

        val sdk: PrinticularSDK

        val lineItem: V2LineItem?

        val orderItem: V2OrderItem

        val selectedCategory: CategoryListItem?

        var selectedProduct: IProduct

        val v2Client: IClient

        suspend fun getTemplates()

        fun hasValidTemplates(): Boolean

        fun clearSelectedRegions()

        fun changeProduct(product: IProduct)

        fun updateViews()

        fun updateEditingMode(inEditMode: Boolean)

        fun initViews()

        val printService: IPrintService?

        suspend fun addToCart()
    }

    interface PageListPresenter {
        fun getItemCount(): Int

        fun bindCoverPageView(holder: StaticPageViewHolder, position: Int)

        fun bindFirstPageView(holder: StaticPageViewHolder, position: Int)

        fun bindInfoPageView(holder: InfoPageViewHolder, position: Int)

        fun bindInsideCoverView(holder: StaticPageViewHolder, position: Int)

        fun bindLastPageView(holder: StaticPageViewHolder, position: Int)

        fun bindPageListView(holder: PageListViewHolder, position: Int)

        fun bindWindowCoverView(holder: WindowCoverViewHolder, position: Int)

        fun insert(from: Int, to: Int)

        fun swap(from: Int, to: Int)

        fun showLastPage(): Boolean
    }

    /**
     * Has no members, so the holder given to bindInfoPageView offers nothing to update through
     * this contract.
     */
    interface InfoPageViewHolder

    interface StaticPageViewHolder {
        fun updateCoverPageText()

        fun updateFirstPageText()

        fun updateLastPageText()

        fun updateStaticPageView(image: IProductImage?)
    }

    interface PageListViewHolder {

        fun clearSelectedRegion()

        /**
         * photo is nullable, so a page without a photo still gets a thumbnail update from its
         * settings, order item and product.
         */
        fun updateThumbnailView(
            thumbnailViewSettings: ThumbnailViewSettings,
            orderItem: V2OrderItem,
            product: IProduct,
            photo: Photo?
        )

        fun updatePageNumber(pageNumber: Int)

        fun updateCoverPageText()

        /**
         * Only regular page holders can hide a frame image; the window cover holder has no such
         * call.
         */
        fun hideFrameImage()
    }

    interface WindowCoverViewHolder {
        fun updateThumbnailView(
            thumbnailViewSettings: ThumbnailViewSettings,
            orderItem: V2OrderItem,
            product: IProduct,
            photo: Photo?
        )

        fun updateCoverPageText()

        /**
         * Also appears on StaticPageViewHolder and takes a nullable image, so either holder can be
         * updated when the product has no image for the page.
         */
        fun updateStaticPageView(image: IProductImage?)
    }
}
