package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

/**
 * Request body registering a push token for a device. Its own resource type, so it can be
 * registered beside PushNotificationToken, the answer.
 */
@Type("PushNotificationTokenRegister")
class PushNotificationTokenRegister {
    @Id
    var id: String? = null

    @JsonProperty("fcmToken")
    lateinit var fcmToken: String

    @JsonProperty("deviceId")
    lateinit var deviceId: String
}
