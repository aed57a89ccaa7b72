package com.galvaren.printicularsdk.api.service

import org.chromium.net.UrlRequest

/**
 * Adds the SDK's User-Agent, "<appName>/<appVersion>" (Sdk.userAgent), to each request.
 */
class UserAgentHelper(private val userAgent: String) {
    fun attachHeader(builder: UrlRequest.Builder) {
        builder.addHeader("User-Agent", userAgent)
    }
}
