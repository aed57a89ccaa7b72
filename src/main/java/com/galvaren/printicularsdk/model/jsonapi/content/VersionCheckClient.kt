/*
 * Pairs a version code string with the MessageView for it; both must be filled before reading.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class VersionCheckClient: Serializable {

    @JsonProperty("messageView")
    lateinit var messageView: MessageView

    @JsonProperty("versionCode")
    lateinit var versionCode: String
}
