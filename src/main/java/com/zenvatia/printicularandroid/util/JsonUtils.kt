package com.zenvatia.printicularandroid.util

/**
 * Turns attribution payloads (push data, referrer parameters) into flat string maps.
 */
object JsonUtils {

    /**
     * Nested maps become "parent.child" keys (under keyPrefix, if given); values become strings.
     * Null and empty values are dropped unless keepEmptyValues is set.
     */
    fun parseAttributionData(data: Map<String, *>, keyPrefix: String?, keepEmptyValues: Boolean): Map<String, String> {
        val result = mutableMapOf<String, String>()
        data.forEach { (key, value) ->
            val fullKey = if (keyPrefix.isNullOrEmpty()) key else "$keyPrefix.$key"
            if (value is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                result.putAll(parseAttributionData(value as Map<String, *>, fullKey, keepEmptyValues))
            } else {
                val text = value?.toString().orEmpty()
                if (text.isNotEmpty() || keepEmptyValues) {
                    result[fullKey] = text
                }
            }
        }
        return result
    }
}
