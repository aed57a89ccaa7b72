package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Per-image data kept in a line item's metaData.
 */
public interface IImageData {
}
