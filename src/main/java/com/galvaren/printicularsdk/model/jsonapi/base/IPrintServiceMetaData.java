package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Meta data of a print service.
 */
public interface IPrintServiceMetaData {
    /**
     * Whether the confirmation screen shows the order number.
     */
    Boolean shouldDisplayAutopilotOrderId();
}
