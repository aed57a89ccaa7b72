/*
 * Jackson fills lat and lng from keys of the same names and ignores unknown keys. A missing key
 * leaves that value at 0.0.
 */
package com.zenvatia.printicularandroid.service.webgeocoding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Latitude and longitude of a geocoded place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
    @JsonProperty("lat")
    private double lat;

    @JsonProperty("lng")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
