package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * Class for deliveryWarning and pickupWarning objects sent by the content endpoint.
 */
class DeliveryWarning : Serializable {
    /**
     * Both fields stay null when omitted; StandardAppNotification uses this type for both
     * warnings.
     */
    @JsonProperty("condition")
    val condition: Condition? = null

    @JsonProperty("messageView")
    val messageView: MessageView? = null
}
