/*
 * Describes a dialog with a title, message, image, buttons and list items, plus a condition kept
 * as a raw JSON string. getConditions parses that string into a fresh map on every call.
 */
package com.galvaren.printicularsdk.model.jsonapi.content

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class ContentDialog : Serializable {
    @JsonProperty("name")
    val name: String? = null

    @JsonProperty("title")
    val title: String? = null

    @JsonProperty("titleColor")
    val titleColor: String? = null

    @JsonProperty("image")
    val image: Image? = null

    @JsonProperty("message")
    val message: String? = null

    @JsonProperty("messageColor")
    val messageColor: String? = null

    @JsonProperty("buttons")
    val buttonGroup: ContentButtonGroup? = null

    @JsonProperty("condition")
    private var conditionString: String? = null

    @JsonProperty("listItems")
    val listItems: List<ContentListItem>? = null

    fun getConditions(): HashMap<String, Any?>? {
        // The safe call gives null for a null string, and != false catches both null and true, so
        // only a non-empty string continues.
        if (conditionString?.isEmpty() != false) {
            return null
        }

        val conditionsMap = HashMap<String, Any?>()

        try {
            val jsonConditions = JSONObject(conditionString!!)
            val iterator = jsonConditions.keys()

            while(iterator.hasNext()) {
                val key = iterator.next()
                // Values are whatever org.json returns, so nested objects stay JSONObject or
                // JSONArray rather than maps.
                conditionsMap[key] = jsonConditions[key]
            }

            return conditionsMap
        } catch (e : JSONException) {
            e.printStackTrace()
        }

        // Reached only when parsing fails, so invalid JSON yields null just like an empty
        // condition.
        return null
    }
}
