/*
 * Pairs a photo with a helper object of caller-chosen type T; both are set only by the constructor
 * and read through getters.
 */
package com.galvaren.printicularsdk.model;

import com.galvaren.core.models.BasePhoto;

public class CompressedResult<T> {

    private BasePhoto mPhoto;
    private T mHelperObject;

    public CompressedResult(BasePhoto photo, T helperObject) {
        mPhoto = photo;
        mHelperObject = helperObject;
    }

    public BasePhoto getPhoto() {
        return mPhoto;
    }

    public T getHelperObject() {
        return mHelperObject;
    }
}
