/*
 * Shows a list of products, each row with its feature image, a print-service price, short and HTML
 * long descriptions, a shipping-only label for one category, and a tick when the product already
 * appears in an order line item. RecyclerView creates rows in onCreateViewHolder and fills them in
 * onBindViewHolder from the product at that position. updateList replaces the product list and
 * redraws every row, while orderItems stays the same list for the adapter's whole life.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemProductFeatureThumbnailBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.HtmlUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils

class ProductRvAdapter(
    private var productsToDisplay: List<IProduct>,
    private val orderItems: List<V2OrderItem>
) : RecyclerView.Adapter<ProductRvAdapter.ProductViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val binding = ItemProductFeatureThumbnailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ProductViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = productsToDisplay[position]
        val printServicePrice = PrintServiceUtils.getPrintServicePrice(holder.itemView.context, product)
        // Takes the first image whose metadata marks it as the feature. The result goes through
        // let rather than ?.let, so the block still runs when nothing matches, and the request is
        // then built with a null url.
        product.productImages?.find { productImage ->
            productImage.productImageMetaData?.isFeature == true
        }.let { productImage ->
            holder.ivThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER
            SingletonImageLoader.get(holder.ivThumbnail.context).enqueue(
                ImageRequest.Builder(holder.ivThumbnail.context)
                    .data(productImage?.url)
                    .target(holder.ivThumbnail)
                    .build()
            )

            holder.tvPrice.apply {
                text = GeneralUtils.getPriceString(
                    holder.itemView.context,
                    printServicePrice
                )
            }
            holder.tvProduct.text = product.shortDescription
            holder.tvProductLongDescription.text =
                HtmlUtils.compatFromString(product.longDescription ?: "")

            // Gift-category products get the shipping-only text. The other branch uses INVISIBLE
            // rather than GONE, which keeps the row layout the same.
            if (product.categoryId == BuildConfig.CATEGORY_GIFT) { // shipping-only category
                holder.tvShipping.apply {
                    text = holder.itemView.context.getString(R.string.shipping_only)
                    visibility = View.VISIBLE
                }
            } else {
                holder.tvShipping.visibility = View.INVISIBLE
            }

            // The tick is reset first because rows are recycled, so a tick set for an earlier
            // product would otherwise stay.
            holder.ivTick.visibility = View.INVISIBLE
            orderItems.forEach { orderItem ->
                orderItem.lineItems.forEach {
                    if (it.product == product) {
                        holder.ivTick.visibility = View.VISIBLE
                        // This return leaves onBindViewHolder itself, not only the inner loop, so
                        // it must stay the last step of binding.
                        return
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return productsToDisplay.size
    }

    fun updateList(productsToDisplay: List<IProduct>) {
        this.productsToDisplay = productsToDisplay
        // No changed positions are worked out, so every visible row is bound again.
        notifyDataSetChanged()
    }

    class ProductViewHolder(binding: ItemProductFeatureThumbnailBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var tvPrice: TextView = binding.tvPrice
        var tvProduct: TextView = binding.tvProductName
        var tvProductLongDescription: TextView = binding.tvProductLongDescription
        var tvShipping: TextView = binding.tvShipping
        var ivTick: ImageView = binding.ivTick
        var ivThumbnail: ImageView = binding.ivThumbnail
    }
}
