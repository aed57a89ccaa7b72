/*
 * Resumes a suspended coroutine the first time its view reports a layout change, turning the
 * callback-style layout listener into a single resume.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.view.View
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class AwaitLayoutListener(
    private val view: View,
    private val continuation: CancellableContinuation<Unit>,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Unregisters itself before resuming, so a later layout pass cannot resume the same
        // continuation a second time.
        this.view.removeOnLayoutChangeListener(this)
        continuation.resume(Unit)
    }
}
