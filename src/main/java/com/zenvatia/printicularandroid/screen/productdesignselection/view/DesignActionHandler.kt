package com.zenvatia.printicularandroid.screen.productdesignselection.view

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.screen.productdesignselection.DesignActionListener

/**
 * This is the designs action listener class which responds to the user (or view model listener) calls.
 * @param productDesignSelectionFragment (ProductDesignSelectionFragment)
 */
class DesignActionHandler(private val productDesignSelectionFragment: ProductDesignSelectionFragment) :
    DesignActionListener {

    /**
     * This method will be called when the user taps a design from the designs list.
     * @param productTemplate (ProductTemplate)
     * @param previousIndex (Int)
     */
    override fun onDesignSelection(productTemplate: ProductTemplate?, previousIndex: Int) {
        val productPresenter = productDesignSelectionFragment.presenter
        // The fragment applies the new design first, then the previously selected row is redrawn
        // so it loses its selected state.
        productDesignSelectionFragment.onDesignChange(
            productTemplate,
            productPresenter.getSelectedProduct()
        )
        // Only the old row is notified, and nothing happens if the list has no adapter.
        productDesignSelectionFragment.designRecyclerView
            .adapter?.notifyItemChanged(previousIndex)
    }

    /**
     * This method will be called when a page of designs has been loaded.
     * @param productTemplates (List<ProductTemplate>) The designs list.
     */
    override fun onPageComplete(productTemplates: List<ProductTemplate>) {
        // Loading is cleared before the list grows, so the scroll listener can ask for the next
        // page.
        productDesignSelectionFragment.scrollListener.paginationListener
            .setLoading(false)
        (productDesignSelectionFragment.designRecyclerView
            .adapter as? DesignAdapter)?.postUpdateToList(productTemplates)
    }

    /**
     * This method will be called when the last page has been loaded after scrolling the designs list.
     */
    override fun onLastPageLoaded() {
        // Once set, the listener stops requesting further pages.
        productDesignSelectionFragment.scrollListener.paginationListener.setHasLoadedLastPage(true)
    }
}
