/*
 * Declares the contract for the design selection screen. A Presenter drives a View through setup
 * calls and paired show/hide commands. DesignListPresenter and ProductListPresenter feed
 * RecyclerView rows through the DesignView and ProductView row interfaces. getDesigns and
 * getDesignsPaged are suspend functions, so they must be called from a coroutine.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.CreativeControllerFragmentCallbacks
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize
import java.io.File

interface ProductDesignSelectionContract {

    /**
     * Screen-side commands from the presenter. Each screen region, such as the design title,
     * product selector, design list, retry view, quantity controls, cropping controls and empty
     * state, is switched through its own show/hide pair.
     */
    interface View {
        fun setTitle(title: String)
        fun cancel()
        fun getThumbnailViewSize(): ViewSize
        fun setUpThumbnailView(
            thumbnailViewSettings: ThumbnailViewSettings,
            orderItem: V2OrderItem,
            product: IProduct?
        )

        fun setCallbacks(callbacksCreativeController: CreativeControllerFragmentCallbacks?)
        fun setUpLoadingDesignSelector()
        fun setProductAdapterTitle(categoryName: String)
        fun setUpProductSelector()
        fun updateDesignView(product: IProduct?)
        fun setUpDesignSelector(
            photo: Photo?,
            isDesignerPrint: Boolean,
            templates: List<ProductTemplate>,
            selectedProduct: IProduct?
        )
        fun showDesignTitle()
        fun hideDesignTitle()
        fun showProductSelector()
        fun hideProductSelector()
        fun showDesignRecyclerView()
        fun hideDesignRecyclerView()
        fun showRetryDesignView()
        fun hideRetryDesignView()
        fun showQuantityControls()
        fun hideQuantityControls()
        fun showCroppingControls()
        fun hideCroppingControls()
        fun showNoDesignsView()
        fun hideNoDesignsView()
        fun updateSaveButtonText()
        fun onProductChange(selectedProduct: IProduct?)
        /**
         * Unlike onProductChange, this requires a non-null product.
         */
        fun onDesignChange(selectedTemplate: ProductTemplate?, selectedProduct: IProduct)
        fun setPagingListener()
        /**
         * The isAdded flag is passed through together with the finished order item.
         */
        fun finishView(orderItem: V2OrderItem, selectedProduct: IProduct?, isAdded: Boolean)
        fun saveThumbnail(lineItem: V2LineItem)
        fun updateQuantityTextView(value: Int)

    }

    /**
     * One design row. setLoadingThumbnail and setLoadingViewSize are the placeholder counterparts
     * of setThumbnail and setViewSize for a row bound while loading.
     */
    interface DesignView {
        fun setViewSize(productTemplate: ProductTemplate?, product: IProduct?, isVertical: Boolean)
        fun setThumbnail(productTemplate: ProductTemplate?, photo: Photo?)
        fun setSelected(isSelected: Boolean)
        fun setLoadingThumbnail()
        fun setLoadingViewSize()
        fun setOnClickListener(onClick: () -> Unit)
    }

    interface DesignListPresenter {
        /**
         * The isLoading flag is also taken by getItemCount, so that the row count and the binding
         * can both account for loading rows.
         */
        fun bindDesignView(productDesignView: DesignView, designPosition: Int, isLoading: Boolean)
        fun getItemCount(isLoading: Boolean): Int
        fun getSelectedDesign(): ProductTemplate?
        val currentValidTemplates: List<ProductTemplate?>
        suspend fun getDesignsPaged()
        fun canPage(): Boolean
        fun setValidTemplates(templates: List<ProductTemplate?>)
        /**
         * Takes the designer-print flag and a candidate list and returns a list. Storing the
         * result is left to setValidTemplates.
         */
        fun getValidTemplates(isDesignerPrint: Boolean, templates: List<ProductTemplate?>): List<ProductTemplate?>
        /**
         * Takes the currently selected design along with the product and reports the outcome as a
         * Boolean.
         */
        fun setSelectedProduct(product: IProduct, selectedDesign: ProductTemplate?): Boolean
    }

    interface ProductListPresenter {
        fun bindProductView(productView: ProductView?, position: Int)
        val itemCount: Int
    }

    /**
     * Separate from the category screen's row interface. Here the currency symbol is nullable, the
     * visibility methods are showProductPrice/hideProductPrice, and there is no image setter, so
     * ProductViewHolder's methods do not match this interface.
     */
    interface ProductView {
        fun setProductName(name: String)
        fun setProductPrice(price: Double, currencySymbol: String?)
        fun showProductPrice()
        fun hideProductPrice()
        fun setSelected(selected: Boolean)
        fun setOnClickListener(onClick: () -> Unit)
    }

    interface Presenter {
        /**
         * Receives the inverse matrix together with the drawable and view dimensions, so the
         * template placement can be related to both the image and the view.
         */
        fun assignTemplateToLineItem(
            lineItem: V2LineItem,
            inverseMatrix: FloatArray,
            drawableWidth: Int,
            drawableHeight: Int,
            viewWidth: Int,
            viewHeight: Int
        )

        suspend fun getDesigns()
        fun clearLineItemImages(lineItem: V2LineItem)
        /**
         * Takes the View the presenter calls back into. unsubscribe takes no argument.
         */
        fun subscribe(view: View)
        fun unsubscribe()
        fun generatePreviewPhoto(file: File, bitmapWidth: Int, bitmapHeight: Int)
        fun getCategoryId(): Int
        fun isEditing(): Boolean
        fun getProducts(): List<IProduct?>?
        fun getSelectedProduct(): IProduct
        fun setSelectedProduct(product: IProduct)
        fun createViews()
        fun incrementQuantity()
        fun decrementQuantity()
        fun addToCart()
        fun updateViews()
        fun isSelectedProductInitialised(): Boolean
        fun hasLoadedDesigns(): Boolean
        fun isDesignerPrint(): Boolean
        fun getSelectedDesign(): ProductTemplate?
        fun setSelectedDesign(productTemplate: ProductTemplate?)
        fun updateRegionConfiguration(regionInformation: TemplateRegionInformation, lineItem: V2LineItem)
        /**
         * Returns null when no variant is resolved for the given template and product pair, either
         * of which may itself be null.
         */
        fun getVariantFromProductAndTemplate(
            productTemplate: ProductTemplate?,
            product: IProduct?
        ): ProductTemplateVariant?
    }
}
