package com.zenvatia.printicularandroid.core

/**
 * A presenter that drives one view while it is subscribed.
 */
interface IBasePresenter<V> {
    var view: V?

    fun subscribe(view: V)

    fun unsubscribe()
}
