package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;

import java.util.List;

/**
 * A product chosen for the photo of a photo-first cart item.
 */
public class PhotoFirstLineItem extends V2LineItem {

    public PhotoFirstLineItem(IProduct product, List<Image> images) {
        super(product);
        if (images != null) {
            getImages().addAll(images);
        }
    }
}
