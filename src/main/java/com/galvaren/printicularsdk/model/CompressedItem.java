/*
 * Generic holder tying a photo and a product to a helper object of caller-chosen type T; all three
 * are set only by the constructor and read back through getters, with no setters.
 */
package com.galvaren.printicularsdk.model;

import com.galvaren.core.models.BasePhoto;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;

public class CompressedItem<T> {

    private BasePhoto mPhoto;
    private IProduct mProduct;
    private T mHelperObject;

    public CompressedItem(BasePhoto photo, IProduct product, T helperObject) {
        mPhoto = photo;
        mProduct = product;
        mHelperObject = helperObject;
    }

    public BasePhoto getPhoto() {
        return mPhoto;
    }

    public IProduct getProduct() {
        return mProduct;
    }

    public T getHelperObject() {
        return mHelperObject;
    }
}
