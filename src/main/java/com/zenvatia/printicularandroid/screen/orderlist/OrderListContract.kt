/*
 * Declares the contracts for the order list screen. The presenter gets its view through subscribe
 * and lets go of it through unsubscribe. In between, it loads, downloads and opens orders and
 * drives the view's list, sort order, visibility and return to login. ListView is the per-row
 * contract for status, icons, price and thumbnail.
 */
package com.zenvatia.printicularandroid.screen.orderlist

import androidx.annotation.StringRes

import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.zenvatia.printicularandroid.core.BaseView

import java.util.Currency

interface OrderListContract {
    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()

        /**
         * These are suspend functions, so callers must run them from a coroutine.
         */
        suspend fun getOrders()

        suspend fun getIndividualOrderDetails(order: V2Order)

        suspend fun downloadOrders()
    }

    interface View : BaseView {
        fun getSortOrder(): String

        fun setSortOrder(sortOrder: String)

        fun loadOrderList(orders: List<V2Order>)

        fun refreshOrderList()

        fun showOrderList()

        fun hideOrderList()

        fun revertToLoginScreen(errorMessage: String)

    }

    interface ListView {
        fun setDateOfOrder(dateString: String)
        fun setOrderNumber(orderNumber: String)
        fun setOnItemClickListener(onClickListener: android.view.View.OnClickListener)

        /**
         * Takes a string resource id rather than text, so the row resolves the localized status
         * itself.
         */
        fun setOrderStatus(@StringRes stringRes: Int)

        fun showPickUpIcon()

        fun showBeingProcessedIcon()

        fun showFailedIcon()

        fun showDeliveryIcon()

        fun showFailedStatus()

        fun hideFailedStatus()

        /**
         * Price is a plain Double paired with a java.util.Currency, leaving formatting to the row.
         */
        fun setPrice(price: Double, currency: Currency)

        fun setThumbnail(url: String)
    }
}
