/*
 * Subclass of OrderDetailsProductGroupAdapter that overrides only how line items become rows: it
 * keeps just those whose isReOrderable is false and merges them by product name.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.view.View
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.zenvatia.printicularandroid.screen.orderdetails.model.LineItemRepresentation

class OrderDetailsInvalidLineItemsAdapter(lineItems: List<V2LineItem>,
                                          showIfUnavailable: Boolean,
                                          onClickListener: View.OnClickListener)
    : OrderDetailsProductGroupAdapter(lineItems, showIfUnavailable, onClickListener) {

    /**
     * Each item triggers a linear search over values. For example, two items of the same product
     * with quantities 2 and 3 and totals 1.00 and 1.50 become one row with quantity 5, total 2.50
     * and both images. A null product name creates a row named with an empty string, which never
     * equals null, so each nameless item gets its own row.
     */
    override fun getLineItemRepresentation(lineItems: List<V2LineItem>) {
        lineItems.forEach { lineItem ->

            var found = false
            for (representation in values) {

                if (representation.productName == lineItem.product?.name
                    && lineItem.isReOrderable == false) {

                    representation.quantity += lineItem.quantity
                    representation.total += lineItem.total?.toDouble() ?: 0.0
                    (lineItem.processedImage ?: lineItem.originalImage)?.let {
                        representation.addImage(it)
                    }
                    found = true
                    break
                }
            }
            if (!found && lineItem.isReOrderable == false) {
                values.add(LineItemRepresentation(
                    lineItem.product?.name ?: "",
                    lineItem.quantity,
                    lineItem.total?.toDouble() ?: 0.0,
                    lineItem.isReOrderable == true
                ).apply { addImage(lineItem.processedImage ?: lineItem.originalImage) }
                )
            }
        }
    }
}
