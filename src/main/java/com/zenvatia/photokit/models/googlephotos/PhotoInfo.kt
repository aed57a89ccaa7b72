/*
 * Wraps optional print metadata so Jackson can map the nested object.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class PhotoInfo {

    @get:JsonProperty("printMetadata")
    @set:JsonProperty("printMetadata")
    var printMetadata: PrintMetadata? = null
}
