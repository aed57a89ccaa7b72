package com.zenvatia.printicularandroid.extensions

import android.content.Context
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.util.FileUtil
import java.io.File
import java.io.IOException

/**
 * Moves the file into the app's own image folder (kept until the order is reset) and returns its
 * new path; null, with the error reported, when it cannot be moved.
 */
fun File.saveToImageFilesDirectory(context: Context, tracker: AnalyticsTracker): String? {
    return try {
        val folder = FileUtil.getAppInternalFolder(context) ?: throw IOException("No image folder")
        val target = copyTo(File(folder, name), overwrite = true)
        delete()
        target.path
    } catch (e: IOException) {
        tracker.logError("save_image_file_failed", e.message)
        null
    }
}
