package com.zenvatia.printicularandroid.service.ordersaver

import android.content.Context
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Keeps the cart between runs of the app.
 */
interface OrderRetainer {
    fun saveOrder(order: PrinticularOrder): Completable

    fun loadOrder(context: Context): Single<List<V2OrderItem>>

    fun clearOrder(): Completable

    /**
     * When the cart was last saved, in epoch milliseconds.
     */
    fun lastSaveTimestamp(): Long
}
