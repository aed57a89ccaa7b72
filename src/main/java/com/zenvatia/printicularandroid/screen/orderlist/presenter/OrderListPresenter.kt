/*
 * Loads the user's orders through the SDK, shows them in the subscribed view, and then refetches
 * details for any order whose first line item has no original image URL. subscribe and unsubscribe
 * set and clear the shared view reference. getOrders falls back to downloadOrders when the order
 * list is rejected. SDK errors are reported to the view, which returns to login when the SDK
 * reports no logged-in user.
 */
package com.zenvatia.printicularandroid.screen.orderlist.presenter

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.zenvatia.printicularandroid.screen.orderlist.OrderListContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Presenter for the order list screen.
 */
class OrderListPresenter(
    private val sdk: UserAccountSdk
) : OrderListContract.Presenter {

    /**
     * Every use goes through ?., so updates that arrive after unsubscribe are dropped.
     */
    private var view: OrderListContract.View? = null

    override fun subscribe(view: OrderListContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override suspend fun getOrders() {
        val orders = sdk.getOrders()

        // When isNotNullOrEmpty rejects the list, downloadOrders fetches the account first and
        // then the orders again.
        if (!orders.isNotNullOrEmpty()) {
            downloadOrders()
        } else {
            view?.loadOrderList(orders)

            // Orders are checked one at a time, and every detail fetch that succeeds reloads the
            // whole list into the view.
            orders.forEach { order ->
                if (order.singleLineItems?.firstOrNull()?.originalImage?.url.isNullOrBlank()) {
                    getIndividualOrderDetails(order)
                }
            }
        }
    }

    override suspend fun downloadOrders() {
        try {
            // Fetching the account comes before fetching the orders, so a PrinticularSdkError here
            // skips the order fetch and goes straight to the catch.
            sdk.getAccount()
            val orders = sdk.getOrders()

            if (!orders.isNotNullOrEmpty()) {
                return
            }

            withContext(Dispatchers.Main) {
                view?.loadOrderList(orders)
            }

            orders.forEach { order ->
                if (order.singleLineItems?.firstOrNull()?.originalImage?.url.isNullOrBlank()) {
                    getIndividualOrderDetails(order)
                }
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.showErrorMessage(e.msg)
                if (sdk.isLoggedIn().not()) {
                    view?.revertToLoginScreen(e.message.orEmpty())
                }
            }
        }
    }

    override suspend fun getIndividualOrderDetails(order: V2Order) {
        try {
            // The result of getV2Order is used only as a null check, and the view is then given
            // the full list from getOrders.
            sdk.getV2Order(order.id) ?: return
            val orders = sdk.getOrders() ?: return

            withContext(Dispatchers.Main) {
                view?.loadOrderList(orders)
            }

        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.showErrorMessage(e.msg)
                if (sdk.isLoggedIn().not()) {
                    view?.revertToLoginScreen(e.message.orEmpty())
                }
            }
        }
    }

}
