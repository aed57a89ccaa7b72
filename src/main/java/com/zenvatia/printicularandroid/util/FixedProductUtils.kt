package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * Fixed products (stickers and gifts) of the order's print service: products sold as they are,
 * without a customer photo layout.
 */
class FixedProductUtils {
    companion object {
        fun getStickerProducts(order: PrinticularOrder): List<IProduct> = getProductsOfCategory(order, BuildConfig.CATEGORY_STICKER)

        fun getGiftProducts(order: PrinticularOrder): List<IProduct> = getProductsOfCategory(order, BuildConfig.CATEGORY_GIFT)

        fun isGiftOrderItem(orderItem: V2OrderItem): Boolean =
            orderItem.lineItems.any { it.product?.categoryId == BuildConfig.CATEGORY_GIFT }

        private fun getProductsOfCategory(order: PrinticularOrder, categoryId: Int): List<IProduct> =
            order.printService?.products.orEmpty().filter { it.categoryId == categoryId }
    }
}
