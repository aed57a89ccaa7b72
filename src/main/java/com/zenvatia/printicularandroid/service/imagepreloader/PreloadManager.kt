package com.zenvatia.printicularandroid.service.imagepreloader

import android.content.Context
import android.util.Log
import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class PreloadManager(
    val scope: CoroutineScope,
    val context: Context
) {
    private val preloadChannel = Channel<String>(Channel.UNLIMITED)
    private val pendingUrls: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    init {
        startWorker()
    }

    private fun startWorker() {
        // One worker drains the queue, so preloads run one at a time in the order they were
        // enqueued.
        scope.launch(Dispatchers.IO) {
            for (url in preloadChannel) {
                try {
                    // Ensures we don't start loading while UI is busy
                    CoilPriorityManager.awaitUiIdle()
                    executePreload(context, url)
                } finally {
                    // Runs even if the load throws or is cancelled, so the URL can be enqueued
                    // again. A repeat enqueue while the URL is still loading is dropped.
                    pendingUrls.remove(url)
                }
            }
        }
    }

    // Receives a URL, checks if it's already queued, and adds it to the Channel
    fun enqueue(url: String) {
        // .add() returns false if element is already present
        if (pendingUrls.add(url)) {
            // With unlimited capacity this never suspends; its result is ignored.
            preloadChannel.trySend(url)
        }
    }

    private suspend fun executePreload(context: Context, url: String) {
        val request = ImageRequest.Builder(context)
            .data(url)
            // Only cache on disk, not in memory
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .build()

        val imageLoader = SingletonImageLoader.get(context)
        imageLoader.execute(request)
        Log.i("PreloadManager", "Pre-loading ${url}")
    }
}
