package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings

/**
 * The choose-size screen: for each photo of the cart, its line items (thumbnail, name, quantity,
 * price) and the sizes that can still be added.
 */
interface CreativeControllerContract {

    interface SizeListPresenter {
        fun bindView(holder: SizeView, position: Int)
        fun getItemCount(): Int
        /**
         * Rebuilds the list and returns the product's new position, -1 when it is not offered.
         */
        fun addProduct(product: IProduct): Int
        fun updateValidCategoryList()
    }

    interface SizeView {
        fun setName(product: IProduct)
        fun setOnClickListener(action: () -> Unit)
    }

    interface LineItemListPresenter {
        fun bindView(holder: LineItemViewHolder, position: Int)
        fun getItemCount(): Int
    }

    interface LineItemViewHolder {
        fun setUpThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct)
        fun setProductName(name: String)
        fun setProductQuantity(quantity: Int)
        fun setProductPrice(price: Double, currencyCode: String)
        fun disableProductPrice()
        fun setOnDecrementClickListener(action: () -> Unit)
        fun setOnIncrementClickListener(action: () -> Unit)
        fun unbind()
    }
}
