package com.zenvatia.printicularandroid.service.webgeocoding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer of the geocoding service: the places found for an address or postal code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoResult {
    @JsonProperty("results")
    private List<Result> results;

    @JsonProperty("status")
    private String status;

    public List<Result> getResults() {
        return results;
    }

    public String getStatus() {
        return status;
    }
}
