/*
 * Jackson model of a picker session: its id, the URI to open for picking, and whether items have
 * been set.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class PhotoPickerSession {
    @get:JsonProperty("id")
    @set:JsonProperty("id")
    var id: String? = null

    @get:JsonProperty("pickerUri")
    @set:JsonProperty("pickerUri")
    var pickerUri: String? = null

    /**
     * Stays null when the response omits this flag.
     */
    @get:JsonProperty("mediaItemsSet")
    @set:JsonProperty("mediaItemsSet")
    var mediaItemsSet: Boolean? = null
}
