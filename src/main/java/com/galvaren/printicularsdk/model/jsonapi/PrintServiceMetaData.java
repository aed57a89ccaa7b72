/*
 * Serializable holder for two print service display flags, annotated for both Moshi and Jackson
 * under identical keys so either library reads the same JSON; each flag is false when its key is
 * absent.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintServiceMetaData;
import com.squareup.moshi.Json;

import java.io.Serializable;

public class PrintServiceMetaData implements Serializable, IPrintServiceMetaData {

    @Json(name = "displayTax")
    @JsonProperty("displayTax")
    private boolean displayTax = false;

    @Json(name = "displayAutopilotOrderId")
    @JsonProperty("displayAutopilotOrderId")
    private boolean displayAutoPilotOrderId = false;

    public boolean isDisplayAutoPilotOrderId() {
        return displayAutoPilotOrderId;
    }

    public void setDisplayAutoPilotOrderId(boolean displayAutoPilotOrderId) {
        this.displayAutoPilotOrderId = displayAutoPilotOrderId;
    }

    /**
     * Returns the same value as isDisplayAutoPilotOrderId, boxed to satisfy the interface, so it
     * is never null.
     */
    @Override
    public Boolean shouldDisplayAutopilotOrderId() {
        return displayAutoPilotOrderId;
    }

    public boolean isDisplayTax() {
        return displayTax;
    }

    public void setDisplayTax(boolean displayTax) {
        this.displayTax = displayTax;
    }
}
