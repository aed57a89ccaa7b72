/*
 * Holds the picker's state as Compose state, so reads in PhotoPicker recompose when it changes.
 * initialize has to run first: it builds one PhotoDataSource per source type, builds the wall-art
 * pager when enabled, selects the first source and starts loading it. Album and photo loads are
 * RxJava calls observed on the main thread. Their results go through update, which replaces the
 * source's entry in dataSources with a copy and points selectedSource at the new entry. All
 * subscriptions share one CompositeDisposable that is cleared in onCleared, and the photo
 * selection is a separate list bounded by selectionLimit.
 */
package com.zenvatia.printicularandroid.ui.photopicker.viewmodel

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.photokit.source.V2GooglePhotosSource
import com.zenvatia.photokit.source.v2source.V2ApiPhotoSource
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.getActivity
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.ui.photopicker.PhotoPickerContract
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.util.PhotoKitUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

/**
 * The state of the photo picker: one data source per photo source (device gallery, Google Photos),
 * designer prints as a paged list, and the photos picked so far within the selection limit.
 */
class PhotoDataSourceViewModel : ViewModel(), PhotoPickerContract.PhotoPickerViewModel {

    /**
     * Always replaced as a whole list, never changed in place, so that each assignment triggers
     * recomposition. Entries are unique by sourceType, and every lookup depends on that.
     */
    var dataSources by mutableStateOf<List<PhotoDataSource>>(emptyList())
        private set
    /**
     * update keeps this pointing at the current entry in dataSources, so its flags never lag
     * behind the list.
     */
    private var selectedSource by mutableStateOf<PhotoDataSource?>(null)
    val selectedDataSource: PhotoDataSource?
        get() = selectedSource
    val selectedPhotos = mutableStateListOf<Photo>()

    /**
     * Designer prints, page by page; null when the picker offers none.
     */
    var pager: Flow<PagingData<Photo>>? = null
        private set

    /**
     * Null means no limit; 1 means single selection, where a new pick replaces the old one.
     */
    private var selectionLimit: Int? = null
    /**
     * Kept apart from selectedPhotos, so isPreselected still knows what the caller passed in after
     * the user changes the selection.
     */
    private var preselectedPhotos: List<Photo> = emptyList()
    private var tracker: AnalyticsTracker? = null
    private val disposables = CompositeDisposable()

    /**
     * Kept for the calls that come without a context (tab and album taps).
     */
    private var appContext: Context? = null

    override fun initialize(context: Context, printicularSDK: PrinticularSDK, enableWallArts: Boolean) {
        // The application context is kept rather than the activity. It serves the taps that arrive
        // without a context.
        appContext = context.applicationContext
        // Cookie designs are never offered, and wall art only when enableWallArts is set. Each
        // source starts with the sign-in state that its PhotoKit source reports.
        dataSources = EnumSourceType.getSourceTypes(context)
            .filter { it != EnumSourceType.COOKIE_DESIGNS && (enableWallArts || it != EnumSourceType.WALL_ART) }
            .map { PhotoDataSource(it, isLoggedIn = PhotoKitUtils.getSource(it)?.isLoggedIn(context) == true) }
        if (enableWallArts) {
            // Pages of 100 designer prints; cachedIn keeps the loaded pages for as long as
            // viewModelScope lives.
            pager = Pager(PagingConfig(pageSize = PAGE_SIZE)) {
                V2ApiPhotoSource(printicularSDK, BuildConfig.DESIGNER_PRINTS_PREFIX, BuildConfig.ART_PRINTS_GROUP_TYPE, viewModelScope)
            }.flow.cachedIn(viewModelScope)
        }
        selectedSource = dataSources.firstOrNull()
        loadAlbums(context)
    }

    override fun setSelectionLimit(limit: Int?) {
        selectionLimit = limit
    }

    override fun setSelectedPhotos(selectedPhotos: List<Photo>) {
        preselectedPhotos = selectedPhotos
        // The list is cleared before it is refilled, so repeated calls do not add the same photos
        // twice.
        this.selectedPhotos.clear()
        this.selectedPhotos.addAll(selectedPhotos)
    }

    /**
     * Only a limit of exactly 1 counts; null or any larger limit allows multiple picks.
     */
    override fun isSingleSelection(): Boolean = selectionLimit == 1

    override fun isPreselected(photo: Photo): Boolean = preselectedPhotos.contains(photo)

    override fun setTracker(tracker: AnalyticsTracker) {
        this.tracker = tracker
    }

    override fun onRetrySelected(context: Context) {
        loadAlbums(context)
    }

    override fun setSelectedDataSource(dataSource: PhotoDataSource) {
        // Takes the list's own entry of that type, so a stale copy held by the UI is not kept; the
        // passed value is used only if its type is not in the list.
        selectedSource = dataSources.firstOrNull { it.sourceType == dataSource.sourceType } ?: dataSource
    }

    /**
     * Loads the albums of the selected source and shows the first. Designer prints come from the
     * pager instead.
     */
    override fun loadAlbums(context: Context) {
        val dataSource = selectedDataSource ?: return
        val source = PhotoKitUtils.getSource(dataSource.sourceType) ?: return
        // Wall art is served by the pager. In this case, and in the two returns above, the state
        // is left untouched.
        if (dataSource.sourceType == EnumSourceType.WALL_ART && pager != null) return
        if (!source.isLoggedIn(context)) {
            // A signed-out source also stops loading, so PhotoPicker shows its sign-in view.
            update(dataSource.sourceType) { it.copy(isLoggedIn = false, isLoading = false) }
            return
        }
        // hasError is cleared so that a retry shows the loading view rather than the retry view
        // again.
        update(dataSource.sourceType) { it.copy(isLoggedIn = true, isLoading = true, hasError = false) }
        disposables.add(source.loadAlbums(context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albums ->
                update(dataSource.sourceType) { it.copy(albums = albums) }
                // The first album is opened. With no albums, loading ends with an empty, non-null
                // photo list, which keeps PhotoPicker from reloading on the next tab switch.
                albums.firstOrNull()?.let { onAlbumSelected(it, dataSource) }
                    ?: update(dataSource.sourceType) { it.copy(isLoading = false, photos = emptyList()) }
            }, { error -> onLoadFailed(dataSource.sourceType, error) }))
    }

    override fun loadPhotos(context: Context, album: Album) {
        val dataSource = selectedDataSource ?: return
        loadPhotos(context, album, dataSource)
    }

    /**
     * The requesting source is passed in, so results land on that source even if the user has
     * switched tabs meanwhile.
     */
    private fun loadPhotos(context: Context, album: Album, dataSource: PhotoDataSource) {
        val source = PhotoKitUtils.getSource(dataSource.sourceType) ?: return
        // The album is recorded before its photos arrive, so the strip shows it bold right away.
        update(dataSource.sourceType) { it.copy(selectedAlbum = album, isLoading = true, hasError = false) }
        disposables.add(source.loadPhotos(context, album as PhotoAlbum)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ photos ->
                update(dataSource.sourceType) { it.copy(photos = photos, isLoading = false) }
            }, { error -> onLoadFailed(dataSource.sourceType, error) }))
    }

    /**
     * Signs in to the selected source (for the device gallery: asks for the media permissions,
     * whose answer comes through onActivityResult).
     */
    override fun login(context: Context) {
        val dataSource = selectedDataSource ?: return
        val activity = context.getActivity() ?: return
        val source = PhotoKitUtils.getSource(dataSource.sourceType) ?: return
        tracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.SOCIAL,
            "social_login_start", dataSource.sourceType.toString().lowercase())
        // Albums load after login only if the source then reports being signed in; otherwise the
        // state stays as it was.
        disposables.add(source.login(activity)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (source.isLoggedIn(context)) loadAlbums(context) }, { error -> onLoadFailed(dataSource.sourceType, error) }))
    }

    /**
     * Opens a Google Photos picker session in the browser and waits until the user has picked;
     * then the picked photos are listed.
     */
    override fun createSession(context: Context, loginObserver: GooglePhotosLoginObserver) {
        val activity = context.getActivity() ?: return
        // Only a V2GooglePhotosSource can create sessions; for anything else the call does
        // nothing.
        val source = PhotoKitUtils.getSource(EnumSourceType.GOOGLE_PHOTOS) as? V2GooglePhotosSource ?: return
        update(EnumSourceType.GOOGLE_PHOTOS) { it.copy(isLoading = true, hasError = false) }
        disposables.add(source.createSession(activity, loginObserver)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { session ->
                CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(session[0]))
                // session[0] is opened as a Custom Tab URL, and session[1] is passed to
                // getPickerStatus, whose result says whether the user picked.
                source.getPickerStatus(activity, session[1], loginObserver)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ picked ->
                if (picked) loadAlbums(context) else update(EnumSourceType.GOOGLE_PHOTOS) { it.copy(isLoading = false) }
            }, { error -> onLoadFailed(EnumSourceType.GOOGLE_PHOTOS, error) }))
    }

    override fun onAlbumSelected(album: Album, dataSource: PhotoDataSource) {
        // An album that already carries its photos is shown at once. Other albums are loaded with
        // the kept application context, which is null before initialize, so the tap then does
        // nothing.
        val photos = (album as? PhotoAlbum)?.internalPhotos
        if (photos != null) {
            update(dataSource.sourceType) { it.copy(selectedAlbum = album, photos = photos, isLoading = false) }
        } else {
            appContext?.let { loadPhotos(it, album, dataSource) }
        }
    }

    override fun onTabReSelected(dataSource: PhotoDataSource) {
        appContext?.let { loadAlbums(it) }
    }

    /**
     * Selects or clears the photo (toggles it when isSelected is null). A single selection replaces
     * the earlier one; beyond the limit nothing more is selected.
     */
    override fun onPhotoSelected(photo: Photo, isSelected: Boolean?) {
        // A null isSelected toggles the photo. For example, with a limit of 3 and three photos
        // chosen, a fourth is ignored.
        val select = isSelected ?: !selectedPhotos.contains(photo)
        if (!select) {
            selectedPhotos.remove(photo)
            return
        }
        if (selectedPhotos.contains(photo)) return
        // This runs before the limit check, so with a limit of 1 a new pick always replaces the
        // earlier one.
        if (isSingleSelection()) selectedPhotos.clear()
        val limit = selectionLimit
        if (limit != null && selectedPhotos.size >= limit) return
        selectedPhotos.add(photo)
    }

    /**
     * Used by the drag selection to decide whether a drag selects or clears.
     */
    fun isSelected(photo: Photo): Boolean = selectedPhotos.contains(photo)

    /**
     * The answer to the media permission request (made by the grid's banner or by login).
     */
    override fun onActivityResult(requestCode: Int, grantResults: IntArray, permissions: Array<out String>, context: Context) {
        // One granted permission is enough. The device gallery is marked signed in but only loads
        // now if its tab is open; otherwise its photos stay null and load on the next visit.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            update(EnumSourceType.LOCAL) { it.copy(isLoggedIn = true) }
            if (selectedDataSource?.sourceType == EnumSourceType.LOCAL) loadAlbums(context)
        }
    }

    private fun onLoadFailed(sourceType: EnumSourceType, error: Throwable) {
        Timber.e(error)
        tracker?.logError("loading_album_failed", "PhotoPicker: $sourceType", null, null, error.message)
        // Clearing isLoading alongside setting hasError makes PhotoPicker show RetryView.
        update(sourceType) { it.copy(isLoading = false, hasError = true) }
    }

    private fun update(sourceType: EnumSourceType, change: (PhotoDataSource) -> PhotoDataSource) {
        dataSources = dataSources.map { if (it.sourceType == sourceType) change(it) else it }
        // Points the selection at the fresh copy; if nothing was selected it stays null.
        selectedSource = dataSources.firstOrNull { it.sourceType == selectedSource?.sourceType }
    }

    override fun onCleared() {
        // Disposes pending loads so that their callbacks no longer update this view model.
        disposables.clear()
    }

    companion object {
        private const val PAGE_SIZE = 100
    }
}
