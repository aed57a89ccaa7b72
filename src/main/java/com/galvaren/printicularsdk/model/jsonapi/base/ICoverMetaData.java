/*
 * Photo book cover meta data: nullable width and height, plus display information.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.DisplayInformation;

public interface ICoverMetaData {
    Double getWidth();

    Double getHeight();

    DisplayInformation getDisplayInformation();
}
