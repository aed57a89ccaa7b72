/*
 * Display payload of a Content, with the title and text taken from titleHtml and textHtml. It also
 * holds their colors, an image, a link, a coupon code and nested dialogs.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

class ContentData : Serializable {
    @JsonProperty("titleHtml")
    val title: String? = null

    @JsonProperty("titleColor")
    val titleColor: String? = null

    @JsonProperty("image")
    val image: Image? = null

    @JsonProperty("textHtml")
    val message: String? = null

    @JsonProperty("textColor")
    val messageColor: String? = null

    /**
     * Unlike the nullable fields, this is non-null and defaults to false, so a missing key reads
     * as no redirect.
     */
    @JsonProperty("redirectToFirstScreen")
    val isRedirectToFirstScreen: Boolean = false

    @JsonProperty("link")
    val link: String? = null

    @JsonProperty("couponCode")
    val couponCode: String? = null

    @JsonProperty("dialogs")
    val dialogs: List<ContentDialog>? = null
}
