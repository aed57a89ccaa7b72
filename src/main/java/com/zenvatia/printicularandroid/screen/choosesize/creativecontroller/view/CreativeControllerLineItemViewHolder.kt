/*
 * Row holder that the line-item presenter drives through the contract. It writes the name,
 * quantity and price into the row, wires the plus and minus buttons to presenter actions, and owns
 * a thumbnail holder for the included layout. setUpThumbnailView must run before unbind, because
 * the thumbnail field is lateinit.
 */
package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.databinding.ItemCreativeControllerLineItemBinding
import com.zenvatia.printicularandroid.databinding.ViewThumbnailDisplayBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.CreativeControllerContract
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder
import com.zenvatia.printicularandroid.util.GeneralUtils

class CreativeControllerLineItemViewHolder(binding: ItemCreativeControllerLineItemBinding) :
    RecyclerView.ViewHolder(binding.root), CreativeControllerContract.LineItemViewHolder, BaseCoroutine {

    private val thumbnailView: ViewThumbnailDisplayBinding = binding.includeThumbnailDisplay
    private val productNameTextView: TextView = binding.tvProductName
    private val quantityTextView: TextView = binding.tvQuantity
    private val subtractButton: ImageButton = binding.ibMinus
    private val addButton: ImageButton = binding.ibPlus
    private val priceTextView: TextView = binding.productPrice

    /**
     * Replaced on every setUpThumbnailView, so each bind gets a fresh holder over the same
     * included layout.
     */
    private lateinit var thumbnail: ThumbnailViewHolder

    override fun setUpThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct) {
        thumbnail = ThumbnailViewHolder(thumbnailView)
        // The photo is looked up by the product stored in the settings, while the product argument
        // goes to setUpView directly.
        thumbnail.setUpView(thumbnailViewSettings, orderItem, product, orderItem.getPhoto(thumbnailViewSettings.product))
    }

    override fun setProductName(name: String) {
        productNameTextView.text = name
    }

    override fun setProductQuantity(quantity: Int) {
        // Shown with a leading x, e.g. quantity 3 displays as x3.
        quantityTextView.text = "x$quantity"
    }

    override fun setProductPrice(price: Double, currencyCode: String) {
        priceTextView.visibility = View.VISIBLE
        // The price is made visible again because disableProductPrice may have hidden it on an
        // earlier bind of this recycled row.
        priceTextView.text = GeneralUtils.getPriceString(itemView.context, price)
    }

    override fun disableProductPrice() {
        priceTextView.visibility = View.GONE
    }

    override fun setOnDecrementClickListener(action: () -> Unit) {
        // setOnClickListener replaces any earlier listener, so a recycled row never fires the
        // previous item's action.
        subtractButton.setOnClickListener { action() }
    }

    override fun setOnIncrementClickListener(action: () -> Unit) {
        addButton.setOnClickListener { action() }
    }

    override fun unbind() {
        thumbnail.unbind()
    }
}
