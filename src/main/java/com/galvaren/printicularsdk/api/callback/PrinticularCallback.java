package com.galvaren.printicularsdk.api.callback;

import com.galvaren.printicularsdk.model.PrinticularSdkError;

/**
 * Result of one asynchronous SDK call: exactly one of the two methods is called.
 * Declared in Java so the result keeps a platform type: the SDK may hand a nullable body to
 * onSuccess, and implementers may declare the parameter nullable or not.
 */
public interface PrinticularCallback<T> {
    void onSuccess(T result);

    void onFailure(PrinticularSdkError error);
}
