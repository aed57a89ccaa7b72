package com.zenvatia.printicularandroid.util.coil

import coil3.Extras
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.getExtra
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sets up the app's image loader and the per-request timeout it supports.
 */
object CoilUtils {

    private val timeoutKey = Extras.Key<Duration?>(default = null)

    /**
     * Makes the app-wide image loader the one that honours [timeout]. It is built on first use.
     */
    fun initImageLoader() {
        SingletonImageLoader.setSafe { context ->
            ImageLoader.Builder(context)
                .components { add(TimeoutInterceptor()) }
                .build()
        }
    }

    /**
     * Gives up on the request when it takes longer than [duration]; it then ends with an error.
     */
    fun ImageRequest.Builder.timeout(duration: Duration): ImageRequest.Builder = apply {
        extras[timeoutKey] = duration
    }

    private class TimeoutInterceptor : Interceptor {
        override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
            val timeout = chain.request.getExtra(timeoutKey) ?: return chain.proceed()
            return withTimeoutOrNull(timeout) { chain.proceed() }
                ?: ErrorResult(null, chain.request, TimeoutException("Image request timed out after $timeout"))
        }
    }
}
