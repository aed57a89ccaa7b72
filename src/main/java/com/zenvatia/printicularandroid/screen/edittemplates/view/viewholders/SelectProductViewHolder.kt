/*
 * Displays one product in either a linear or a grid layout, showing its name, its formatted price
 * and an image loaded with Coil, and marking selection on the root layout. Each binding
 * constructor copies its three views into the lateinit fields, so the setters depend on the holder
 * having been built from a binding.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.placeholder
import coil3.request.target
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemSpecialProductViewHolderGridBinding
import com.zenvatia.printicularandroid.databinding.ItemSpecialProductViewHolderLinearBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract

/**
 * Only the two binding constructors assign the view fields, so a holder built with this
 * constructor alone throws UninitializedPropertyAccessException on any setter.
 */
class SelectProductViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout), EditTemplatesContract.ProductItemView {
    private lateinit var titleTextView: TextView
    private lateinit var priceTextView: TextView
    private lateinit var productImageView: ImageView

    constructor(binding: ItemSpecialProductViewHolderLinearBinding) : this(binding.root){
        titleTextView = binding.textViewProductName
        priceTextView = binding.textViewProductPrice
        productImageView = binding.imageViewProductImage
    }

    constructor(binding: ItemSpecialProductViewHolderGridBinding) : this(binding.root){
        titleTextView = binding.textViewProductName
        priceTextView = binding.textViewProductPrice
        productImageView = binding.imageViewProductImage
    }

    override fun setName(name: String) {
        titleTextView.text = name
    }

    override fun setPrice(price: Double, currencySymbol: String, pricePrefix: String?) {
        // The price is formatted with two decimals, so prefix "From", symbol "$" and 12.5 give
        // "From $12.50"; a null prefix leaves a leading space that trim removes.
        val priceString = String.format("%s %s%.2f", pricePrefix.orEmpty(), currencySymbol, price)
        priceTextView.text = priceString.trim()
    }

    override fun setSelected(isSelected: Boolean) {
        layout.isSelected = isSelected
    }

    /**
     * This loads at once, with no posting and no context check, and shows the placeholder both
     * while loading and after a failure.
     */
    override fun setImage(resource: String) {
        val imageLoader = SingletonImageLoader.get(productImageView.context)
        imageLoader.enqueue(ImageRequest.Builder(productImageView.context).apply {
            data(resource)
            target(productImageView)
            placeholder(R.drawable.ic_img_placeholder_stack)
            error(R.drawable.ic_img_placeholder_stack)
        }.build())
    }

    override fun setOnClickListener(unit: () -> Unit) {
        itemView.setOnClickListener { unit() }
    }
}
