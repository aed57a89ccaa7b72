/*
 * Base for photo sources that load album contents in pages. Subclasses supply album and photo
 * loading, wall-art filtering and paging as RxJava Observables. They share first, last, next and
 * prev as protected string state between calls.
 */
package com.zenvatia.photokit.models

import android.content.Context
import io.reactivex.Observable

abstract class PagedPhotoSource : PhotoSource() {
    // Albums are loaded in pages: NUMBER_OF_INITIAL_ITEMS first,
    // and NUMBER_OF_ITEMS_TO_PAGE for each request after that.
    companion object {
        const val NUMBER_OF_INITIAL_ITEMS = 1000
        const val NUMBER_OF_ITEMS_TO_PAGE = 100
    }

    /**
     * All four stay null until a subclass assigns them.
     */
    protected var first: String? = null
    protected var last: String? = null

    protected var next: String? = null
    protected var prev: String? = null

    abstract fun setWallArtFilters(ratios: List<String>, categoryName: String)
    abstract fun page(context: Context, album: Album): Observable<List<Photo>>
    abstract override fun loadAlbums(context: Context): Observable<List<Album>>
    abstract override fun loadPhotos(context: Context, album : PhotoAlbum): Observable<List<Photo>>
}
