/*
 * Line item meta data that only accepts a replacement list of per-image data.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

public interface ILineItemMetaData {
    void setImageData(List<IImageData> imageData);
}
