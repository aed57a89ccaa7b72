/*
 * A bottom sheet that lists the products of one category so the user can pick one. `init` reads
 * the current order and builds a `ProductListPresenter` from the order's print service, store and
 * currency, the user's country and the given products. It then hands that presenter to a
 * `SelectProductAdapter`. A selection made in the list is passed on to the caller's
 * `ProductActionListener`. Collapsing, expanding and half-expanding the sheet switch the presenter
 * between list and grid layout and redraw the whole list; these need `init` to have built a
 * presenter first.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetProductsBinding
import com.zenvatia.printicularandroid.extensions.getCategoryName
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.ProductListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.SelectProductAdapter

class SelectProductBottomSheetViewHolder(
    private val productCategory : ICategory,
    private val binding: ModalBottomSheetProductsBinding,
    private val productActionListener: DesignActionListeners.ProductActionListener,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : BaseBottomSheet(
    binding.root,
    binding.textViewTitle,
    binding.recyclerViewProducts,
    baseBottomSheetActionListener
),
    EditTemplatesContract.ProductView {

    private val handle = binding.imageViewHandle
    private val titleTextView = binding.textViewTitle
    internal val productRecyclerView = binding.recyclerViewProducts
    private lateinit var listPresenter: EditTemplatesContract.ProductListPresenter
    private var selectedProductId: String? = null

    override fun init(
        products: List<IProduct>,
        selectedProduct: IProduct,
        categoryName: String,
        showHandle: Boolean,
        showTitle: Boolean,
        pricePrefix: String?
    ) {
        // With no current order this returns before anything is set, leaving listPresenter
        // uninitialised; the collapse, expand and half-expand callbacks then do nothing.
        val order = PrinticularApplication.getPrinticularOrder() ?: return


        // The title is a formatted string resource that takes the localised category name; when
        // the category has no display name, an empty name is passed in.
        val title = titleTextView.context.getString(
            R.string.product_selection_title,
            titleTextView.context.getCategoryName(productCategory.getDisplayName().orEmpty())
        )

        setTitle(title)

        // The id is stored in a field so it can be given to the presenter below.
        selectedProductId = selectedProduct?.getId()
        handle.visibility = if (showHandle) View.VISIBLE else View.GONE
        // This only ever makes the title visible; when `showTitle` is false, the view keeps
        // whatever visibility it already had.
        if(showTitle){
            titleTextView.visibility = View.VISIBLE
        }
        val country = binding.root.context.getCurrentCountry()

        val service = order.printService

        // Forwards the selection from the product list to the bottom sheet's listener
        val listener = object : DesignActionListeners.ProductActionListener {
            override fun onProductSelected(product: IProduct, previouslySelectedProduct: IProduct?) {
                productActionListener.onProductSelected(product, previouslySelectedProduct)
            }
        }

        // Each call to `init` builds a new presenter and a new adapter, so anything shown before
        // is replaced rather than updated.
        listPresenter = ProductListPresenter(selectedProductId, country, service, products, listener, pricePrefix, order.store, order.retailerCurrency)
        productRecyclerView.adapter =
            SelectProductAdapter(
                    listPresenter
            )
    }

    override fun onCollapse() {
        // Reading an uninitialised `lateinit` property throws, so this check covers the case where
        // `init` returned early or was never called.
        if (!::listPresenter.isInitialized) return
        listPresenter.isGrid = false
        // Switching between list and grid changes how every item is laid out, so the whole data
        // set is redrawn rather than single items.
        productRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onExpand() {
        if (!::listPresenter.isInitialized) return
        listPresenter.isGrid = true
        productRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onHalfExpand() {
        // This only falls back to list mode when the presenter is in grid mode, which avoids a
        // full redraw when nothing changes.
        if (::listPresenter.isInitialized && listPresenter.isGrid) {
            listPresenter.isGrid = false
            productRecyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
