/*
 * Pixel size of a frame image and the window inside it where the photo sits.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductImageFrame {
    Integer getHeight();

    Integer getWidth();

    IWindow getWindow();
}
