package com.zenvatia.photokit.source

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.sdk.Sdk
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.GooglePhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.photokit.models.PhotoSource
import com.zenvatia.photokit.network.GooglePhotosApiService
import com.zenvatia.photokit.network.IGooglePhotosApiService
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.rxObservable

/**
 * Photos the user picked in the Google Photos Picker. The OAuth access token and the picker session
 * are kept in this source's preferences; Google lets both the token and the items' base URLs expire,
 * so pending uploads get their URLs fetched again with a fresh token.
 */
class V2GooglePhotosSource : PhotoSource() {

    /**
     * Built on first use, as the SDK's Cronet engine exists only after the SDK is initialised.
     */
    private val api: IGooglePhotosApiService by lazy {
        GooglePhotosApiService(Sdk.cronetEngine, Executors.newSingleThreadExecutor())
    }

    override fun getSourceType(): SourceTypeEnum = SourceTypeEnum.GOOGLE

    override fun isLoggedIn(context: Context): Boolean = getAccessToken(context) != null

    /**
     * Signs in with the device's Google account and keeps the access token it grants.
     */
    override fun login(presentingActivity: Activity): Completable = signIn(presentingActivity, null).ignoreElement()

    /**
     * The stored token while it is valid; otherwise a new one from Google's sign-in, through the
     * consent screen of [loginObserver] when Google asks for the user's agreement.
     */
    private fun signIn(activity: Activity, loginObserver: GooglePhotosLoginObserver?): Single<String> {
        val token = getAccessToken(activity)
        if (token != null && !isTokenExpired(activity)) return Single.just(token)
        val request = AuthorizationRequest.builder().setRequestedScopes(listOf(Scope(SCOPE_PICKER))).build()
        return Single.fromCallable { Tasks.await(Identity.getAuthorizationClient(activity).authorize(request)) }
            .subscribeOn(Schedulers.io())
            .flatMap { result ->
                val consentIntent = result.pendingIntent
                when {
                    !result.hasResolution() -> Single.just(result)
                    loginObserver != null && consentIntent != null -> loginObserver.resolve(activity, consentIntent)
                    else -> Single.error(IllegalStateException("Google Photos sign-in needs the user's consent"))
                }
            }
            .map { result ->
                val accessToken = result.accessToken ?: throw IllegalStateException("Google Photos sign-in gave no token")
                saveAccessToken(activity, accessToken, TOKEN_LIFETIME_SECONDS)
                accessToken
            }
    }

    /**
     * Signs in if needed and opens a picker session: emits the picker's address and the session id
     * on the main thread.
     */
    fun createSession(activity: Activity, loginObserver: GooglePhotosLoginObserver): Observable<List<String>> =
        signIn(activity, loginObserver).flatMapObservable { token ->
            rxObservable<List<String>> {
                val session = api.createSession(token)
                send(listOf(session.pickerUri ?: "", session.id ?: ""))
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Polls the session until the user has picked: then keeps the session (its items are what
     * loadPhotos lists) and emits true. Emits false when the user has not picked in time. Results
     * come on the main thread.
     */
    fun getPickerStatus(activity: Activity, sessionId: String, loginObserver: GooglePhotosLoginObserver): Observable<Boolean> =
        signIn(activity, loginObserver).flatMapObservable { token ->
            rxObservable<Boolean> {
                repeat(MAX_POLLS) {
                    if (api.pollSession(token, sessionId).mediaItemsSet == true) {
                        saveSessionId(activity, sessionId)
                        send(true)
                        return@rxObservable
                    }
                    delay(POLL_INTERVAL_MILLIS)
                }
                send(false)
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    override fun logOut(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * One album holds the items picked in the current picker session.
     */
    override fun loadAlbums(context: Context): Observable<List<Album>> =
        Observable.just(listOf<Album>(PhotoAlbum(ALBUM_ID, ALBUM_ID)))

    override fun loadPhotos(context: Context, album: PhotoAlbum): Observable<List<Photo>> {
        val token = getAccessToken(context) ?: return Observable.error(IllegalStateException("Not signed in to Google Photos"))
        val sessionId = prefs(context).getString(KEY_SESSION_ID, null)
            ?: return Observable.fromCallable<List<Photo>> { ArrayList<Photo>().also { album.setInternalPhotos(it) } }
        return rxObservable<List<Photo>> {
            val photos = mutableListOf<Photo>()
            var pageToken: String? = null
            do {
                val page = api.getMediaList(token, sessionId, PAGE_SIZE, pageToken)
                page.pickedMediaItems.orEmpty().forEach { item ->
                    val file = item.mediaFile ?: return@forEach
                    val id = item.id ?: return@forEach
                    photos += GooglePhoto(ID_PREFIX + id, id, Uri.parse(file.baseUrl ?: ""), file.mimeType ?: "image/jpeg").apply {
                        width = file.mediaFileMetadata?.width ?: 0
                        height = file.mediaFileMetadata?.height ?: 0
                    }
                }
                pageToken = page.nextPageToken
            } while (pageToken != null)
            album.setInternalPhotos(photos)
            album.setPhotosCount(photos.size)
            send(photos)
        }.subscribeOn(Schedulers.io())
    }

    fun saveAccessToken(context: Context, accessToken: String, expiresInSeconds: Long) {
        prefs(context).edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresInSeconds * 1000)
            .apply()
    }

    fun saveSessionId(context: Context, sessionId: String?) {
        prefs(context).edit().putString(KEY_SESSION_ID, sessionId).apply()
    }

    fun isTokenExpired(context: Context): Boolean =
        prefs(context).getLong(KEY_EXPIRES_AT, 0) <= System.currentTimeMillis()

    /**
     * Fetches the media item of every Google photo in the list again and returns new photos with
     * the same ids and fresh base URLs. Photos of other sources are not returned.
     */
    fun renewGooglePhotos(photos: List<Uploadable>, context: Context): Observable<List<Uploadable>> {
        val token = getAccessToken(context) ?: return Observable.error(IllegalStateException("Not signed in to Google Photos"))
        return rxObservable<List<Uploadable>> {
            val renewed = photos.filterIsInstance<GooglePhoto>().mapNotNull { photo ->
                val mediaItem = api.getPhoto(photo.mediaItemId ?: return@mapNotNull null, token)
                GooglePhoto(photo.id, photo.mediaItemId!!, Uri.parse(mediaItem.baseUrl ?: ""), mediaItem.mimeType ?: photo.mimeType).apply {
                    width = photo.width
                    height = photo.height
                    checksum = photo.checksum
                    sortOrder = photo.sortOrder
                }
            }
            send(renewed)
        }.subscribeOn(Schedulers.io())
    }

    private fun getAccessToken(context: Context): String? = prefs(context).getString(KEY_ACCESS_TOKEN, null)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "google_photos"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_SESSION_ID = "session_id"
        private const val ALBUM_ID = "Google Photos"
        private const val ID_PREFIX = "google_"
        private const val PAGE_SIZE = 100
        private const val SCOPE_PICKER = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly"
        private const val TOKEN_LIFETIME_SECONDS = 3600L
        private const val MAX_POLLS = 300
        private const val POLL_INTERVAL_MILLIS = 1000L
    }
}
