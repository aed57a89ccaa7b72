/*
 * Jackson maps "formatted_address" and "geometry" into private fields that are read through
 * getters. Unknown keys are ignored, and a key missing from the answer leaves its getter returning
 * null.
 */
package com.zenvatia.printicularandroid.service.webgeocoding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One place found by the geocoding service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {
    @JsonProperty("formatted_address")
    private String formattedAddress;

    @JsonProperty("geometry")
    private Geometry geometry;

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
