/*
 * A Jackson-mapped IP location result whose properties can be set only through their annotated
 * fields.
 */
package com.zenvatia.printicularandroid.service.ipapi

import com.fasterxml.jackson.annotation.JsonProperty

class IpToLocation {
    @field:JsonProperty("countryName")
    var country: String? = null
        private set
    @field:JsonProperty("countryCode")
    var countryCode: String? = null
        private set
}
