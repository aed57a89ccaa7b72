/*
 * Declares the contract a photo picker view model must fulfil: setup with a context and the SDK,
 * selection rules, data-source and album navigation, login and session creation, and permission
 * results. Any default argument declared here, such as enableWallArts, limit or isSelected, is
 * inherited by implementing overrides, because Kotlin does not let an override declare its own
 * defaults.
 */
package com.zenvatia.printicularandroid.ui.photopicker

import android.content.Context
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource

interface PhotoPickerContract {
    interface PhotoPickerViewModel {
        fun initialize(context: Context, printicularSDK: PrinticularSDK, enableWallArts: Boolean = true)
        /**
         * Called with no argument, this passes null for the limit.
         */
        fun setSelectionLimit(limit: Int? = null)
        fun setSelectedPhotos(selectedPhotos: List<Photo>)
        fun isSingleSelection(): Boolean
        fun isPreselected(photo: Photo): Boolean
        fun setTracker(tracker: AnalyticsTracker)
        fun onRetrySelected(context: Context)
        fun setSelectedDataSource(dataSource: PhotoDataSource)
        fun loadAlbums(context: Context)
        fun loadPhotos(context: Context, album: Album)
        fun login(context: Context)
        fun createSession(context: Context, loginObserver: GooglePhotosLoginObserver)
        fun onAlbumSelected(album: Album, dataSource: PhotoDataSource)
        fun onTabReSelected(dataSource: PhotoDataSource)
        fun onPhotoSelected(photo: Photo, isSelected: Boolean? = null)
        /**
         * The context comes last here, unlike the other methods, so callers must pass the
         * arguments in this order.
         */
        fun onActivityResult(requestCode: Int, grantResults: IntArray, permissions: Array<out String>, context: Context)
    }
}
