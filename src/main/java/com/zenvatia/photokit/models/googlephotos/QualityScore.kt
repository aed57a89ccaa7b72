/*
 * Quality ratings decoded from their exact JSON strings, including an unspecified rating.
 */
package com.zenvatia.photokit.models.googlephotos

import com.fasterxml.jackson.annotation.JsonProperty

enum class QualityScore {
    @JsonProperty("HIGH")
    HIGH,

    @JsonProperty("NORMAL")
    NORMAL,

    @JsonProperty("SCORE_UNSPECIFIED")
    SCORE_UNSPECIFIED,
}
