package com.galvaren.printicularsdk.api

/**
 * One HTTP answer as the Cronet services hand it back: status line, headers, the raw body bytes and,
 * when the caller parsed them, the typed body. The body stays null when there was none or it could
 * not be parsed, so callers check isSuccessful and body separately.
 */
class CronetResponse<out T>(
    val statusCode: Int,
    val statusMessage: String,
    val headers: Map<String, List<String>>,
    val rawBody: ByteArray?,
    val body: T? = null
) {
    /**
     * True for any 2xx status, e.g. 200 or 204; a 3xx, 4xx or 5xx answer is not successful.
     */
    val isSuccessful: Boolean
        get() = statusCode in 200..299
}
