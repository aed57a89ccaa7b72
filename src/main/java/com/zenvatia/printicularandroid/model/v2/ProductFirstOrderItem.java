package com.zenvatia.printicularandroid.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * A cart item that starts from a product; photos are then added to its line item, which exists
 * from the start.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductFirstOrderItem extends V2OrderItem {

    protected ProductFirstOrderItem() {
    }

    public ProductFirstOrderItem(IProduct product) {
        addLineItem(new ProductFirstLineItem(product));
    }

    /**
     * The first photo of the product's line item (of the first line item for a null product).
     */
    @Override
    public Photo getPhoto(IProduct product) {
        V2LineItem lineItem = product != null ? getLineItem(product) : (getLineItems().isEmpty() ? null : getLineItems().get(0));
        if (lineItem == null || lineItem.getPhotos().isEmpty()) {
            return null;
        }
        return lineItem.getPhotos().get(0);
    }

    /**
     * Every photo of the product, one page each.
     */
    @Override
    public List<Photo> getPreviewPhotos() {
        List<Photo> previewPhotos = new ArrayList<>();
        for (V2LineItem lineItem : getLineItems()) {
            previewPhotos.addAll(lineItem.getPhotos());
        }
        return previewPhotos;
    }

    @Override
    public boolean isDesignerPrint() {
        return false;
    }

    @Override
    public boolean isProductOrderItem() {
        return true;
    }
}
