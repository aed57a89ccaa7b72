package com.zenvatia.printicularandroid.service.imagepreloader

import android.content.Context
import coil3.SingletonImageLoader
import coil3.request.ImageRequest

/**
 * Preloads through the app's image loader, into its memory and disk caches. An empty URL is skipped.
 */
class CoilPreloader(private val context: Context) : IPreloader {
    override fun preloadUrl(url: String, widthPixels: Int, heightPixels: Int) {
        if (url.isEmpty()) {
            return
        }
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(widthPixels, heightPixels)
            .build()
        SingletonImageLoader.get(context).enqueue(request)
    }
}
