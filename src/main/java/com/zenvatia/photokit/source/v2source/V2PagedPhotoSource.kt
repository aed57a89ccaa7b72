/*
 * Bridges Paging 3's suspending load to RxJava. Subclasses build each page as a Single in
 * loadSingle, and load waits on it. The other members report the source's type, its loaded albums
 * and its sign-in state.
 */
package com.zenvatia.photokit.source.v2source

import androidx.paging.PagingSource
import com.galvaren.core.models.SourceTypeEnum
import com.zenvatia.photokit.models.Album
import com.zenvatia.photokit.models.Photo
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.coroutines.rx2.await

/**
 * A Paging 3 photo source whose pages are loaded as RxJava Singles.
 */
abstract class V2PagedPhotoSource : PagingSource<Int, Photo>() {
    abstract fun getSourceType(): SourceTypeEnum
    abstract fun getLoadedAlbums(): List<Album>
    abstract fun logIn(): Completable
    abstract fun logOut(): Completable
    abstract fun isLoggedIn(): Boolean
    abstract fun isPagedSource(): Boolean

    abstract fun loadSingle(params: LoadParams<Int>): Single<LoadResult<Int, Photo>>

    /**
     * If the Single errors, load throws the error instead of returning LoadResult.Error.
     * Cancelling the load disposes the Single.
     */
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Photo> = loadSingle(params).await()
}
