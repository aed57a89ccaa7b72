/*
 * Renders one product row in a RecyclerView as a name, a price, an image and a selection state,
 * taking values pushed in by a presenter through the ProductView interface rather than reading a
 * model itself. The three child views are captured once from the binding when the holder is built,
 * and each setter writes directly to them. Images load asynchronously through Coil's shared
 * loader.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection.view

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.placeholder
import coil3.request.target

import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemSpecialProductViewHolderBinding
import com.zenvatia.printicularandroid.screen.productcategoryselection.ProductCategorySelectionContract

class ProductViewHolder(binding: ItemSpecialProductViewHolderBinding) :
    RecyclerView.ViewHolder(binding.root), ProductCategorySelectionContract.ProductView {

    private val productNameTextView: TextView = binding.textViewProductName
    private val productPriceTextView: TextView = binding.textViewProductPrice
    private val productImageView: ImageView = binding.imageViewProductImage

    override fun setProductName(name: String) {
        productNameTextView.text = name
    }

    override fun setProductPrice(price: Double, currencySymbol: String) {
        // Yields the symbol followed by the price rounded to two decimals, e.g. "$" and 4.5 give
        // "$4.50". The format uses the default locale, so the decimal separator follows the device
        // settings.
        productPriceTextView.text = String.format(
            "%s%.2f",
            currencySymbol,
            price
        )
    }

    override fun showPrice() {
        productPriceTextView.visibility = View.VISIBLE
    }

    override fun hidePrice() {
        // GONE also frees the price's layout space, unlike INVISIBLE.
        productPriceTextView.visibility = View.GONE
    }

    override fun setSelected(selected: Boolean) {
        // Sets the row's selected state for state-based drawables. Both branches set the typeface
        // so a recycled holder never keeps bold text from an earlier binding.
        itemView.isSelected = selected
        if (selected) {
            productNameTextView.typeface = Typeface.DEFAULT_BOLD
            productPriceTextView.typeface = Typeface.DEFAULT_BOLD
        } else {
            productNameTextView.typeface = Typeface.DEFAULT
            productPriceTextView.typeface = Typeface.DEFAULT
        }
    }

    override fun setProductImage(productImage: IProductImage?) {
        // A null image or a null url is passed to the request as null data.
        val url = productImage?.url
        val imageLoader = SingletonImageLoader.get(productImageView.context)
        val request = ImageRequest.Builder(productImageView.context)
            .data(url)
            .target(productImageView).apply {
                placeholder(R.drawable.ic_img_placeholder_stack)
            }
            .build()
        imageLoader.enqueue(request)
    }

    override fun setOnClickListener(onClick: () -> Unit) {
        // Replaces any earlier listener, so rebinding a recycled holder does not stack click
        // handlers.
        itemView.setOnClickListener { onClick() }
    }

}
