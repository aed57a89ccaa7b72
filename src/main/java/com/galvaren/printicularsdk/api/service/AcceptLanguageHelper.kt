package com.galvaren.printicularsdk.api.service

import java.util.Locale
import org.chromium.net.UrlRequest

/**
 * Adds Accept-Language with the device's current default locale, read on every request, e.g.
 * "en-US" or "fr-CA".
 */
class AcceptLanguageHelper {
    fun attachHeader(builder: UrlRequest.Builder) {
        builder.addHeader("Accept-Language", Locale.getDefault().toLanguageTag())
    }
}
