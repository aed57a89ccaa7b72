/*
 * JSON:API resource of type standardAppNotification. It carries a banner, body text, a styled
 * button, a coupon code, minimum-version data, and pickup, delivery and discount warnings. Every
 * object and String field except id is lateinit and throws if read before being set. Only id and
 * isRedirectToFirstScreen have defaults.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type

import java.io.Serializable

@Type("standardAppNotification")
class StandardAppNotification : Serializable{
    @Id var id: String? = null

    @JsonProperty("bannerImage")
    lateinit var bannerImage: Image

    @JsonProperty("bodyTitle")
    lateinit var bodyTitle: String

    @JsonProperty("bodyText")
    lateinit var bodyText: String

    @JsonProperty("buttonText")
    lateinit var buttonText: String

    @JsonProperty("buttonColor")
    lateinit var buttonColor: String

    @JsonProperty("buttonTextColor")
    lateinit var buttonTextColor: String

    @JsonProperty("couponCode")
    lateinit var couponCode: String

    @JsonProperty("pickupWarning")
    lateinit var pickupWarning: DeliveryWarning

    @JsonProperty("deliveryWarning")
    lateinit var deliveryWarning: DeliveryWarning

    @JsonProperty("discountWarning")
    lateinit var discountWarning: ConditionMessageView

    /**
     * Stays false when the JSON omits redirectToFirstScreen.
     */
    @JsonProperty("redirectToFirstScreen")
    var isRedirectToFirstScreen = false

    @JsonProperty("minVersion")
    lateinit var versionCheck: VersionCheck
}
