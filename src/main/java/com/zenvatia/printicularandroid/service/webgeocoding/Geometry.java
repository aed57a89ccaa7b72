/*
 * Holds the location nested in a geocoding result. Jackson fills the private field from the
 * "location" key and skips any other keys.
 */
package com.zenvatia.printicularandroid.service.webgeocoding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where a geocoded place lies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Geometry {
    @JsonProperty("location")
    private Location location;

    public Location getLocation() {
        return location;
    }
}
