package com.galvaren.printicularsdk.api.service

import com.galvaren.printicularsdk.sdk.Sdk
import org.chromium.net.UrlRequest

/**
 * Identifies the app, the device and, once signed in, the user to the backend. The client key and
 * device id are read from the Sdk on every request; the user token is the one last given to
 * updateAuthToken (or the stored one for a service created logged in).
 */
class AuthenticationHelper(private val sdk: Sdk, userToken: String?) {
    @Volatile
    var userToken: String? = userToken

    /**
     * Adds X-Client-Key and X-Device-Id, and `Authorization: Bearer <token>` while a non-empty
     * user token is set. The same headers go to every URL the service calls (base URL, next-page
     * links, font files).
     */
    fun attachHeaders(url: String, builder: UrlRequest.Builder) {
        sdk.getClientKey()?.let { builder.addHeader("X-Client-Key", it) }
        sdk.getDeviceId()?.let { builder.addHeader("X-Device-Id", it) }
        val token = userToken
        if (!token.isNullOrEmpty()) {
            builder.addHeader("Authorization", "Bearer $token")
        }
    }
}
