package com.zenvatia.printicularandroid.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One item of the cart: a photo or a product, with the line items (product, quantity, images)
 * ordered for it. Saved carts keep only what identifies the item; its line items are not written
 * to JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class V2OrderItem implements Serializable {

    private final List<V2LineItem> lineItems = new ArrayList<>();

    /**
     * The item's class, written with it so a saved list of items reads back as the right kinds.
     */
    @JsonProperty("@class")
    public String getItemClassName() {
        return getClass().getName();
    }

    @JsonIgnore
    public List<V2LineItem> getLineItems() {
        return lineItems;
    }

    public void addLineItem(V2LineItem lineItem) {
        lineItems.add(lineItem);
    }

    /**
     * The first line item for a product with the same id, or null.
     */
    public V2LineItem getLineItem(IProduct product) {
        if (product == null) {
            return null;
        }
        for (V2LineItem lineItem : lineItems) {
            if (lineItem.getProduct() != null && lineItem.getProduct().getId() != null
                    && lineItem.getProduct().getId().equals(product.getId())) {
                return lineItem;
            }
        }
        return null;
    }

    /**
     * Replaces the photos of the item's first line item.
     */
    public void setPhotos(List<Photo> photos) {
        if (!lineItems.isEmpty()) {
            lineItems.get(0).removeAllPhotos();
            lineItems.get(0).getPhotos().addAll(photos);
        }
    }

    /**
     * One photo per page of the cart preview: for each line item its cropped thumbnail, else the
     * photo for its product; the item's own photo when it has no line item.
     */
    @JsonIgnore
    public List<Photo> getPreviewPhotos() {
        List<Photo> previewPhotos = new ArrayList<>();
        for (V2LineItem lineItem : lineItems) {
            Photo photo = lineItem.getCroppedPhotoThumbnail() != null ? lineItem.getCroppedPhotoThumbnail() : getPhoto(lineItem.getProduct());
            if (photo != null) {
                previewPhotos.add(photo);
            }
        }
        if (lineItems.isEmpty() && getPhoto(null) != null) {
            previewPhotos.add(getPhoto(null));
        }
        return previewPhotos;
    }

    /**
     * The photo to print for the product; with a null product, the item's main photo.
     */
    public abstract Photo getPhoto(IProduct product);

    @JsonIgnore
    public abstract boolean isDesignerPrint();

    @JsonIgnore
    public abstract boolean isProductOrderItem();
}
