/*
 * Fills one price row. setName stores the name and then builds the quantity-and-name text, so a
 * later setQuantity on its own reuses the last stored name.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemOrderLineBinding
import com.zenvatia.printicularandroid.screen.orderdetails.OrderDetailContract

/**
 * One product row of an order's price list: quantity and name, and the row's price.
 */
class OrderDetailsLineItemViewHolder(binding: ItemOrderLineBinding) :
    RecyclerView.ViewHolder(binding.root), OrderDetailContract.LineItemListView {

    private val textViewName = binding.textViewLineItemName
    private val textViewPrice = binding.textViewLineItemPrice
    private var name: String = ""

    override fun setName(name: String?, quantity: String?) {
        this.name = name.orEmpty()
        setQuantity(quantity.orEmpty())
    }

    override fun setPrice(price: Double, currencySymbol: String) {
        // %.2f uses the default locale, so the decimal mark may be a comma.
        textViewPrice.text = String.format("%s%.2f", currencySymbol, price)
    }

    override fun setQuantity(quantity: String) {
        // A quantity that isn't a whole number shows as 0; "3" fills the format with 3 and the
        // stored name.
        textViewName.text = itemView.context.getString(R.string.quantity_product_format, quantity.toIntOrNull() ?: 0, name)
    }
}
