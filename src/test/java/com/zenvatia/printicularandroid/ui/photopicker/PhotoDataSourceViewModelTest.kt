/*
 * Drives PhotoDataSourceViewModel through onPhotoSelected with limits of 1 and 2, then compares
 * selectedPhotos as a list; Robolectric supplies a working android.net.Uri.
 */
package com.zenvatia.printicularandroid.ui.photopicker

import android.net.Uri
import com.galvaren.core.models.SourceTypeEnum
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The picker's selection rules: a single selection replaces the earlier pick, and no more than the
 * limit can be picked.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoDataSourceViewModelTest {
    /**
     * Each call builds a new Photo, so the list comparisons pass only if Photos with equal
     * arguments are equal.
     */
    private fun photo(id: String) = Photo(id, Uri.parse("file:///$id.jpg"), null, SourceTypeEnum.LOCAL, "image/jpeg")

    @Test
    fun singleSelectionReplacesAndLimitStopsFurtherPicks() {
        val single = PhotoDataSourceViewModel().apply { setSelectionLimit(1) }
        single.onPhotoSelected(photo("a"))
        single.onPhotoSelected(photo("b"))
        assertEquals(listOf(photo("b")), single.selectedPhotos.toList())

        val limited = PhotoDataSourceViewModel().apply { setSelectionLimit(2) }
        listOf("a", "b", "c").forEach { limited.onPhotoSelected(photo(it)) }
        // With limit 2, c is refused after a and b, and picking a again removes it, leaving [b].
        limited.onPhotoSelected(photo("a"))
        assertEquals(listOf(photo("b")), limited.selectedPhotos.toList())
    }
}
