/*
 * A serializable album with a fixed id and name and an optional thumbnail.
 */
package com.zenvatia.photokit.models;

import android.net.Uri;

import java.io.Serializable;

/**
 * A named group of photos with the thumbnail shown for it in album lists.
 */
public class Album implements Serializable {
    private final String id;
    private final String name;
    /**
     * The thumbnail is kept as a String so the album stays Java-serializable. getThumbnailUri and
     * setThumbnailUri convert it each way and pass null through.
     */
    private String thumbnailUriString;

    public Album(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getThumbnailUri() {
        return thumbnailUriString != null ? Uri.parse(thumbnailUriString) : null;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        this.thumbnailUriString = thumbnailUri != null ? thumbnailUri.toString() : null;
    }
}
