/*
 * Counts the images in shared external storage by MIME type and reports them to analytics.
 * logImageCount queries MediaStore for the id and MIME type of each image and tallies the types in
 * a map. It then logs one "image_count" event per type and a final event with the total. Once
 * obtained, the cursor is closed on both the empty path and the normal path.
 */
package com.zenvatia.printicularandroid.util

import android.content.ContentResolver
import android.database.Cursor
import android.provider.MediaStore
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker

object ImageCounter {

    fun logImageCount(contentResolver: ContentResolver, tracker: AnalyticsTracker) {
        // When the provider returns no cursor, nothing is logged.
        val imageCursor = getContentResolverCursor(contentResolver) ?: return

        if (imageCursor.count <= 0) {
            imageCursor.close()
            return
        }

        // The do-while reads the current row before advancing, so the cursor must first be placed
        // on the first row.
        imageCursor.moveToFirst()

        val totalCount = imageCursor.count
        val typeColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)

        val imageCountMap: HashMap<String, Int> = HashMap<String, Int>()

        do {
            val imageType = imageCursor.getString(typeColumnIndex)
            imageCountMap[imageType] = imageCountMap.getOrDefault(imageType, 0) + 1
        } while (imageCursor.moveToNext())

        for (imageType in imageCountMap) {
            tracker.logEvent(
                AnalyticsInterface.Category.STATE,
                AnalyticsInterface.SubCategory.INFO,
                "image_count",
                imageType.key,
                imageType.value
            )
        }

        // The total is the cursor's row count, so it equals the sum of the per-type counts logged
        // above.
        tracker.logEvent(
            AnalyticsInterface.Category.STATE,
            AnalyticsInterface.SubCategory.INFO,
            "image_count",
            "Total Images",
            totalCount
        )

        imageCursor.close()
    }

    private fun getContentResolverCursor(contentResolver: ContentResolver): Cursor? {
        return contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE),
            null,
            null
        )
    }
}
