package com.galvaren.printicularsdk.model.jsonapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Where the page sits inside a photo book cover image: position and size, in the cover image's
 * pixels. Each value is null when its key is absent.
 */
public class DisplayInformation implements Serializable {
    @JsonProperty("x")
    private Double x;

    @JsonProperty("y")
    private Double y;

    @JsonProperty("width")
    private Double width;

    @JsonProperty("height")
    private Double height;

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }
}
