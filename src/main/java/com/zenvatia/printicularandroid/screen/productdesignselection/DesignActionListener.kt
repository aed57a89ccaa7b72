/*
 * Callbacks for a design selection change, with the prior selection index, and for paged template
 * loading, including each completed page's templates.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate

interface DesignActionListener {
    fun onDesignSelection(template: ProductTemplate?, previousIndex: Int)
    fun onLastPageLoaded()
    fun onPageComplete(templates: List<ProductTemplate>)
}
