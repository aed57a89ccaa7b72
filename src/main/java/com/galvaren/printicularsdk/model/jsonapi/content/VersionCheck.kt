/*
 * Holds the version-check payload's "android" entry, mapped by Jackson. Reading that entry before
 * it is assigned throws.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class VersionCheck : Serializable {
    @JsonProperty("android")
    lateinit var android: VersionCheckClient
}
