/*
 * Stand-in for SimplifyMap of the Simplify Commerce Android SDK (`com.simplify:simplify-android`, not served):
 * the string-keyed map the SDK sends and answers with; set(key, value) puts a value and returns the map for chaining.
 */
package com.simplify.android.sdk;

import java.util.HashMap;

public class SimplifyMap extends HashMap<String, Object> {

    public SimplifyMap set(String key, Object value) {
        put(key, value);
        return this;
    }
}
