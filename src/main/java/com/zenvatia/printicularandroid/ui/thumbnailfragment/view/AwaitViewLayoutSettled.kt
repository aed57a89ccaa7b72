package com.zenvatia.printicularandroid.ui.thumbnailfragment.view

import android.view.View
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the view has been laid out with no layout pending. The check runs on the view's
 * own thread, so a layout cannot slip in between the check and attaching the listener.
 */
internal suspend fun awaitViewLayoutSettled(view: View) {
    suspendCancellableCoroutine<Unit> { continuation ->
        view.post {
            if (view.isLaidOut && !view.isLayoutRequested) {
                if (continuation.isActive) continuation.resume(Unit)
            } else {
                val listener = AwaitLayoutListener(view, continuation)
                view.addOnLayoutChangeListener(listener)
                continuation.invokeOnCancellation(AwaitLayoutCancelHandler(view, listener))
            }
        }
    }
}
