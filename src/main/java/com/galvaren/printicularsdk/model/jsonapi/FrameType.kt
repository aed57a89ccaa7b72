/*
 * Names the kinds of photo book frame, each tied to the exact string used in JSON.
 */
package com.galvaren.printicularsdk.model.jsonapi

enum class FrameType(val nameValue: String) {

    COVER("cover"),
    WINDOW_COVER("windowCover"),
    CUSTOM_COVER("customCover"),
    WINDOW_FIRST_PAGE("windowFirstPage"),
    INSIDE_COVER("insideCover"),
    FIRST_PAGE("firstPage"),
    LEFT_PAGE("leftPage"),
    RIGHT_PAGE("rightPage"),
    LAST_PAGE("lastPage"),
    UNKNOWN("");

    companion object {
        fun fromString(name: String?): FrameType {
            name ?: return UNKNOWN
            // Matching is exact and case-sensitive, so "leftpage" gives UNKNOWN, as does a null
            // name.
            return values().firstOrNull { it.nameValue == name } ?: UNKNOWN
        }
    }
}
