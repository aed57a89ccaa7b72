/*
 * Photo book meta data of a product image: its frame type.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.FrameType;

public interface IPhotoBookImageMetaData {
    FrameType getFrameType();
}
