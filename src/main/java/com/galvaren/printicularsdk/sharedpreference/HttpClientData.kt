/*
 * Holds client identity and flags as a Serializable, Jackson-mapped bean: a required app name and
 * client key, an optional version, token and device id, and three flags that default to false.
 */
package com.galvaren.printicularsdk.sharedpreference

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class HttpClientData : Serializable {
    @JsonProperty("appName")
    lateinit var appName: String

    @JsonProperty("clientKey")
    lateinit var clientKey: String

    @JsonProperty("appVersion")
    var appVersion: String? = null

    /**
     * JvmName gives Java isCacheAPI(), and likewise isStaging() and isStagingTemp() below.
     */
    @JsonProperty("cacheAPI")
    @get:JvmName("isCacheAPI")
    var cacheAPI: Boolean = false

    @JsonProperty("staging")
    @get:JvmName("isStaging")
    var staging: Boolean = false

    @JsonProperty("stagingTemp")
    @get:JvmName("isStagingTemp")
    var stagingTemp: Boolean = false

    @JsonProperty("userAccountToken")
    var userAccountToken: String? = null

    @JsonProperty("deviceId")
    var deviceId: String? = null
}
