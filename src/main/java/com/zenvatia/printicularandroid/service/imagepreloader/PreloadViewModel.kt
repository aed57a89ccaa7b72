/*
 * Builds one PreloadManager and one CoilImagePreloader that uses it, and runs the manager's worker
 * in the view model's scope. initialize must be called before either getter, or the getter throws
 * UninitializedPropertyAccessException.
 */
package com.zenvatia.printicularandroid.service.imagepreloader

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

class PreloadViewModel: ViewModel() {
    private lateinit var preloadManagerBacking: PreloadManager
    val preloadManager: PreloadManager
        get() {
            if (::preloadManagerBacking.isInitialized) {
                return preloadManagerBacking
            }

            throw UninitializedPropertyAccessException("lateinit property preloadManager has not been initialized")
        }

    private lateinit var imagePreloaderBacking: CoilImagePreloader
    val imagePreloader: CoilImagePreloader
        get() {
            if (::imagePreloaderBacking.isInitialized) {
                return imagePreloaderBacking
            }

            throw UninitializedPropertyAccessException("lateinit property imagePreloader has not been initialized")
        }

    fun initialize(context: Context) {
        // Only the first call builds anything, and later calls return here even when they pass a
        // different context.
        if (::preloadManagerBacking.isInitialized) {
            return
        }

        // Passing the application context keeps the long-lived worker from holding on to an
        // Activity.
        preloadManagerBacking = PreloadManager(viewModelScope, context.applicationContext)
        imagePreloaderBacking = CoilImagePreloader(preloadManager)
    }
}
