package com.zenvatia.photokit.models;

import android.content.Context;

import io.reactivex.Observable;

import java.util.List;

/**
 * A source that lists its photos by album. Sources that load album contents in pages say so with
 * isPagedSource.
 */
public abstract class PhotoSource implements Source {

    public abstract Observable<List<Album>> loadAlbums(Context context);

    public abstract Observable<List<Photo>> loadPhotos(Context context, PhotoAlbum album);

    public boolean isPagedSource() {
        return false;
    }
}
