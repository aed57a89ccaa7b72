/*
 * When invoked, detaches the listener from the view regardless of the cause, including null.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.view.View

internal class AwaitLayoutCancelHandler(
    private val view: View,
    private val listener: AwaitLayoutListener,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        view.removeOnLayoutChangeListener(listener)
    }
}
