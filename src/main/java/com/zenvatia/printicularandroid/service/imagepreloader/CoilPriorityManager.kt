/*
 * Counts UI image jobs in flight in a shared StateFlow so that preloading can wait for the UI to
 * go idle. Callers pair increment with decrement, and awaitUiIdle suspends until the count reaches
 * zero or 15 seconds pass.
 */
package com.zenvatia.printicularandroid.service.imagepreloader

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

object CoilPriorityManager {
    private val _activeUiJobs = MutableStateFlow(0)
    private const val TIMEOUT = 15000L

    suspend fun awaitUiIdle() {
        if (_activeUiJobs.value == 0) return

        val result = withTimeoutOrNull(TIMEOUT) {
            _activeUiJobs.first { it == 0 }
        }

        // Reset a possibly stuck counter so preloading is not blocked for good
        if (result == null) {
            Log.w(
                "CoilPriorityManager",
                "Timed out waiting for UI to be idle. Counter may be stuck at ${_activeUiJobs.value}. Proceeding with preload anyway."
            )
            _activeUiJobs.value = 0
        }
    }

    fun incrementUiJobs() {
        _activeUiJobs.update { it + 1 }
    }

    fun decrementUiJobs() {
        // Clamped at zero, so an extra decrement cannot drive the count negative and stall later
        // waits.
        _activeUiJobs.update { (it - 1).coerceAtLeast(0) }
    }
}
