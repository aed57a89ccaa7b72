/*
 * Product-level photo book meta data, which gives only the cover's meta data.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IPhotoBookMetaData {
    ICoverMetaData getCover();
}
