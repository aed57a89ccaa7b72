package com.zenvatia.photokit.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An album that holds the photos loaded into it. The list stays null until a first photo is added
 * or a list is set.
 */
public class PhotoAlbum extends Album {
    private List<Photo> internalPhotos;
    private int photosCount;
    private long loadingTime;

    public PhotoAlbum(String id, String name) {
        super(id, name);
    }

    public void addPhoto(Photo photo) {
        if (internalPhotos == null) {
            internalPhotos = new ArrayList<>();
        }
        internalPhotos.add(photo);
        photosCount = internalPhotos.size();
    }

    public List<Photo> getInternalPhotos() {
        return internalPhotos;
    }

    public void setInternalPhotos(List<Photo> internalPhotos) {
        this.internalPhotos = internalPhotos;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }
}
