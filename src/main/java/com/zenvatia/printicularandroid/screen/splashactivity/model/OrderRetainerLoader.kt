package com.zenvatia.printicularandroid.screen.splashactivity.model

import android.content.Context
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainer
import timber.log.Timber

/**
 * Puts the cart saved by an earlier run back into the order. The end of the load is reported by
 * the retainer's broadcasts, not by this class.
 */
class OrderRetainerLoader(
    private val context: Context,
    private val orderRetainer: OrderRetainer
) {
    fun loadPreviousOrder() {
        // Items are added on the loading thread, before the broadcasts reach the main thread.
        // With no saved cart the load ends in an error, which the retainer has already logged.
        orderRetainer.loadOrder(context.applicationContext)
            .subscribe({ orderItems ->
                PrinticularApplication.getPrinticularOrder().v2OrderItems.addAll(orderItems)
            }, { error ->
                Timber.i("No previous order loaded: ${error.message}")
            })
    }
}
