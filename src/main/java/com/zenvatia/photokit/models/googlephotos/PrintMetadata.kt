/*
 * Carries the quality score nested inside print metadata JSON.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

class PrintMetadata {

    @get:JsonProperty("qualityScore")
    @set:JsonProperty("qualityScore")
    var qualityScore: QualityScore? = null
}
