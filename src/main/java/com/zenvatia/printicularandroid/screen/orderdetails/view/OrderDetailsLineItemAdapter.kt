/*
 * RecyclerView adapter for the order summary lines. The constructor merges the order's line items
 * into LineItemRepresentation rows by product name, summing quantity and subtotal. Each bound row
 * then shows its name with quantity and the summed price with the given currency symbol.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.zenvatia.printicularandroid.databinding.ItemOrderLineBinding
import com.zenvatia.printicularandroid.screen.orderdetails.model.LineItemRepresentation

class OrderDetailsLineItemAdapter(lineItems: List<V2LineItem>?,
                                  private val currencySymbol: String)
    : RecyclerView.Adapter<OrderDetailsLineItemViewHolder>() {

    val values: ArrayList<LineItemRepresentation> = arrayListOf()

    /**
     * Grouping happens once, here; a null list leaves values empty, so the adapter shows no rows.
     * Unlike the invalid-items adapter, this one sums subtotal rather than total and ignores
     * images and reorderability.
     */
    init {
        lineItems?.forEach { lineItem ->

            var found = false
            for (representation in values) {

                // A null product name never matches a stored empty name, so each nameless item
                // becomes its own row.
                if (representation.productName == lineItem.product?.name) {
                    representation.quantity += lineItem.quantity
                    representation.total += lineItem.subtotal?.toDouble() ?: 0.0
                    found = true
                    break
                }
            }
            if (!found) {
                values.add(LineItemRepresentation(
                    lineItem.product?.name ?: "",
                    lineItem.quantity,
                    lineItem.subtotal?.toDouble() ?: 0.0
                )
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailsLineItemViewHolder {

        val binding = ItemOrderLineBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)

        return OrderDetailsLineItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OrderDetailsLineItemViewHolder, position: Int) = with(holder) {
        values[position].run {

            // Rows with a blank name, including those built from a null product name, do not call
            // setName.
            if (productName.isNotBlank()) {
                holder.setName(productName, quantity.toString())
            }

            holder.setPrice(total, currencySymbol)
        }
    }

    override fun getItemCount(): Int = values.size
}
