package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

/**
 * JSON:API resource "PushNotificationToken": the push token the backend registered for a device.
 */
@Type("PushNotificationToken")
class PushNotificationToken {
    @Id
    var id: String? = null

    @JsonProperty("fcmToken")
    var fcmToken: String? = null
        private set

    @JsonProperty("deviceId")
    var deviceId: String? = null
        private set
}
