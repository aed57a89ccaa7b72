package com.zenvatia.printicularandroid.extensions

import android.content.SharedPreferences
import com.zenvatia.printicularandroid.screen.addphotos.EnumPhotoGridLayout

private const val PHOTO_GRID_LAYOUT_VERSION = "PhotoGridLayoutVersion"

/**
 * The photo grid layout this install was given. It is drawn at random on first use and kept, so
 * each install stays with one variant.
 */
fun SharedPreferences.getPhotoGridLayoutVersion(): EnumPhotoGridLayout {
    getString(PHOTO_GRID_LAYOUT_VERSION, null)?.let { saved ->
        EnumPhotoGridLayout.entries.firstOrNull { it.name == saved }?.let { return it }
    }
    val layout = EnumPhotoGridLayout.entries.random()
    edit().putString(PHOTO_GRID_LAYOUT_VERSION, layout.name).apply()
    return layout
}
