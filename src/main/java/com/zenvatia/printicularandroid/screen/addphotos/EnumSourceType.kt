package com.zenvatia.printicularandroid.screen.addphotos

import android.content.Context
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

/**
 * The photo sources offered when adding photos. [key] is the name the remote setting
 * photo_source_arrangement uses for the source.
 */
enum class EnumSourceType(val key: String) {
    LOCAL("local"),
    GOOGLE_PHOTOS("google_photos"),
    WALL_ART("wall_art"),
    COOKIE_DESIGNS("cookie_designs");

    companion object {
        /**
         * The sources in the order the remote setting gives; sources it does not name follow in
         * declaration order.
         */
        fun getSourceTypes(context: Context): MutableList<EnumSourceType> {
            val arrangement = FirebaseSettings.getOrderOfPhotoSources(context).orEmpty().map { it.trim() }
            val arranged = arrangement.mapNotNull { key -> entries.firstOrNull { it.key == key } }.distinct()
            return (arranged + entries.filterNot { arranged.contains(it) }).toMutableList()
        }
    }
}
