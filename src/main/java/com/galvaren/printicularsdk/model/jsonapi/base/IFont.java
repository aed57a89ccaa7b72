package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A template text font. localPath and isAvailable are local state set after the font file has
 * been downloaded.
 */
public interface IFont {
    String getName();

    String getFontFamily();

    String getFontStyle();

    String getFontWeight();

    String getFontUrl();

    String getLocalPath();

    void setLocalPath(String path);

    boolean isAvailable();

    void setIsAvailable(boolean available);
}
