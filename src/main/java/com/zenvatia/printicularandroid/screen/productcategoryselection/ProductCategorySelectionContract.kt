/*
 * Declares the MVP contract for the creative controller's category step. A fragment implements
 * View, a presenter implements Presenter, and ListPresenter fills each row of the product list
 * through ProductView. subscribe attaches the View and unsubscribe releases it. finishView passes
 * the order item, the chosen product and whether it was added to the caller. The show and hide
 * pairs switch the product list, the quantity controls and the crop controls separately, so each
 * can appear or vanish on its own.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.CreativeControllerFragmentCallbacks
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import java.io.File

/**
 * The creative controller's category step: a product of the category, its quantity and the crop
 * of the photo on it.
 */
interface ProductCategorySelectionContract {

    interface View {
        fun setCallbacks(callbacksCreativeController: CreativeControllerFragmentCallbacks)
        fun setUpThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct)
        fun updateQuantityTextView(quantity: Int)
        fun setUpProductSelector()
        fun showProductCategoryInformation(productCategory: ICategory)
        fun showCropInformation()
        fun onProductChange(product: IProduct)
        fun saveThumbnail(lineItem: V2LineItem)
        fun finishView(orderItem: V2OrderItem, product: IProduct, isAdded: Boolean)
        fun showProductSelector()
        fun hideProductSelector()
        fun showQuantityControls()
        fun hideQuantityControls()
        fun showCroppingControls()
        fun hideCroppingControls()
    }

    /**
     * isSelectedProductInitialised tells whether a starting product was found. A host can check it
     * before subscribing a view.
     */
    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        fun updateView()
        fun isEditing(): Boolean
        fun addToCart()
        fun setSelectedProduct(product: IProduct)
        fun incrementQuantity()
        fun decrementQuantity()
        /**
         * Takes the crop as a TemplateRegionInformation and the line item it belongs to.
         */
        fun updateRegionConfiguration(regionInformation: TemplateRegionInformation, lineItem: V2LineItem)
        fun clearLineItemImages(lineItem: V2LineItem)
        fun generatePreviewPhoto(preview: File, previewWidth: Int, previewHeight: Int)
        fun getWrap(imageViewWidth: Int, imageViewHeight: Int): Int
        fun getProducts(): List<IProduct>
        fun isSelectedProductInitialised(): Boolean
    }

    /**
     * Backs a RecyclerView adapter: getItemCount sizes the list and bindView fills one row by
     * position.
     */
    interface ListPresenter {
        fun bindView(holder: ProductView, position: Int)
        fun getItemCount(): Int
    }

    /**
     * One product row. setProductImage accepts null for a product with no image.
     */
    interface ProductView {
        fun setProductName(name: String)
        fun setProductPrice(price: Double, currencySymbol: String)
        fun showPrice()
        fun hidePrice()
        fun setSelected(selected: Boolean)
        fun setProductImage(productImage: IProductImage?)
        fun setOnClickListener(onClick: () -> Unit)
    }
}
