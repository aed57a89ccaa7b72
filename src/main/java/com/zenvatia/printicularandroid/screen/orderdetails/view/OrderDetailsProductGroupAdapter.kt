/*
 * Turns an order's line items into one list row per product name, adding up quantities and totals
 * and pooling their images. It then binds each row to a holder that shows a label, an unavailable
 * marker and a nested thumbnail grid. Grouping runs once, from the constructor, so values is
 * filled before RecyclerView asks for the count, and rows are never regrouped afterwards.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.zenvatia.printicularandroid.databinding.ItemViewProductThumbnailGroupBinding
import com.zenvatia.printicularandroid.screen.orderdetails.model.LineItemRepresentation

open class OrderDetailsProductGroupAdapter(
    lineItems: List<V2LineItem>,
    private val showIfUnavailable: Boolean,
    private val onClickListener: View.OnClickListener
) : RecyclerView.Adapter<OrderDetailsProductThumbnailViewHolder>() {

    /**
     * Grouped rows in display order; a product keeps the position of its first line item.
     */
    val values = arrayListOf<LineItemRepresentation>()

    init {
        getLineItemRepresentation(lineItems)
    }

    // Groups line items by product name, summing quantities and totals and collecting their images
    protected open fun getLineItemRepresentation(lineItems: List<V2LineItem>) {
        // Each item is checked against every stored row, so for two "Print" items with quantity 2,
        // total 5.0 and quantity 3, total 7.5, one row ends with quantity 5 and total 12.5.
        lineItems.forEach { lineItem ->
            var duplicate = false
            for (valuesLineItem in values) {
                // A null product name never equals a stored name, which is always non-null, so
                // each such item gets its own row with an empty name.
                if (valuesLineItem.productName == lineItem.product?.name) {
                    valuesLineItem.quantity+= lineItem.quantity
                    valuesLineItem.total = valuesLineItem.total.plus(lineItem.total?.toDouble() ?: 0.0)
                    duplicate = true
                    // Prefers the processed image over the original; an item with neither still
                    // adds to quantity and total but gives no thumbnail.
                    val processedImage = lineItem.processedImage ?: lineItem.originalImage ?: continue
                    valuesLineItem.addImage(processedImage)
                    break
                }
            }
            if (!duplicate) {
                // Availability comes from the first item of a product only; later duplicates do
                // not change it.
                val lineItemRepresentation = LineItemRepresentation(
                    productName = lineItem.product?.name ?: "",
                    quantity = lineItem.quantity,
                    total = lineItem.total?.toDouble() ?: 0.0,
                    isAvailable = lineItem.isReOrderable ?: false,
                )
                val processedImage = lineItem.processedImage ?: lineItem.originalImage
                if (processedImage != null) {
                    lineItemRepresentation.addImage(processedImage)
                }
                values.add(lineItemRepresentation)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailsProductThumbnailViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemViewProductThumbnailGroupBinding.inflate(inflater, parent, false)
        return OrderDetailsProductThumbnailViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OrderDetailsProductThumbnailViewHolder, position: Int) {
        val lineItem = values[position]
        holder.setGridAdapter(lineItem.images)
        holder.setProductName(lineItem.productName, lineItem.quantity.toString())
        // The marker shows only when the adapter was built to show it and the row is not
        // re-orderable; otherwise it is hidden explicitly, since a recycled holder may still be
        // showing it.
        if (showIfUnavailable && !lineItem.isAvailable) {
            holder.showUnavailable()
        } else {
            holder.hideUnavailable()
        }
    }

    override fun getItemCount(): Int = values.size
}
