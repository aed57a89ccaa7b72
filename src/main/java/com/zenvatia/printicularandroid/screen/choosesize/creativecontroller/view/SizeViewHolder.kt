/*
 * Fills one size row: setName writes the product's name and its price, and setOnClickListener
 * forwards row taps to the presenter's action. The price is looked up from the application-wide
 * current order's print service and store, not from anything passed in.
 */
package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.view

import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.databinding.ItemChooseSizeSizeBinding
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.CreativeControllerContract
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils

/**
 * A size that can be added to the photo: the product's name and, when the print service has one,
 * its price.
 */
class SizeViewHolder(binding: ItemChooseSizeSizeBinding) : RecyclerView.ViewHolder(binding.root),
    CreativeControllerContract.SizeView {

    private val nameTextView = binding.textViewSizeName
    private val priceTextView = binding.textViewSizePrice

    override fun setName(product: IProduct) {
        // The short description is preferred, falling back to the full name.
        nameTextView.text = product.shortDescription ?: product.name
        val order = PrinticularApplication.getPrinticularOrder()
        // With no print service on the order, the price stays null. The row then shows what
        // getPriceString gives for null, or empty text when that is null.
        val price = order.printService?.let { PrintServiceUtils.getPrice(itemView.context, it, product, order.store) }
        priceTextView.text = GeneralUtils.getPriceString(itemView.context, price).orEmpty()
    }

    override fun setOnClickListener(action: () -> Unit) {
        itemView.setOnClickListener { action() }
    }
}
