/*
 * Holds the single photo a photo-first cart item was built from, and picks for each product the
 * photo to print. A designer print is swapped for the related template variant whose long-to-short
 * side ratio is nearest the product's. Any other photo is used as it is. Jackson rebuilds the item
 * from its originalPhoto property alone, and V2OrderItem keeps line items out of JSON, so an item
 * read back starts with no line items.
 */
package com.zenvatia.printicularandroid.model.v2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.photokit.models.Photo;

/**
 * A cart item that starts from a photo; products are then chosen for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoFirstOrderItem extends V2OrderItem {

    private final Photo originalPhoto;

    @JsonCreator
    public PhotoFirstOrderItem(@JsonProperty("originalPhoto") Photo originalPhoto) {
        this.originalPhoto = originalPhoto;
    }

    public Photo getOriginalPhoto() {
        return originalPhoto;
    }

    /**
     * For a designer print, the variant of the template whose shape is closest to the product's;
     * otherwise the original photo.
     */
    @Override
    public Photo getPhoto(IProduct product) {
        if (product == null || !(originalPhoto instanceof DesignerPrintsPhoto)) {
            return originalPhoto;
        }
        // Both sizes are asked for with the same true flag. A missing or zero side leaves nothing
        // to compare, so the original photo is returned.
        Integer productWidth = product.getPixelWidth(true);
        Integer productHeight = product.getPixelHeight(true);
        if (productWidth == null || productHeight == null || productWidth == 0 || productHeight == 0) {
            return originalPhoto;
        }
        // The ratio ignores orientation. For example, a 4000×6000 product gives 1.5; of variants
        // 3000×2000 (1.5) and 2000×2000 (1.0), the first wins with distance 0.
        double productRatio = ratio(productWidth, productHeight);
        Photo closest = originalPhoto;
        double closestDistance = Double.MAX_VALUE;
        for (Photo variant : ((DesignerPrintsPhoto) originalPhoto).getRelatedPhotos()) {
            // A zero side would not give a usable ratio, so such a variant is never chosen.
            if (variant.getWidth() == 0 || variant.getHeight() == 0) {
                continue;
            }
            double distance = Math.abs(ratio(variant.getWidth(), variant.getHeight()) - productRatio);
            // Strict less-than keeps the earliest variant on a tie. When no variant has a usable
            // size, the original photo stays the answer.
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = variant;
            }
        }
        return closest;
    }

    /**
     * Long side over short side, so for positive sizes the result is at least 1 and the same for
     * portrait and landscape.
     */
    private static double ratio(int width, int height) {
        return (double) Math.max(width, height) / Math.min(width, height);
    }

    @Override
    public boolean isDesignerPrint() {
        return originalPhoto instanceof DesignerPrintsPhoto;
    }

    @Override
    public boolean isProductOrderItem() {
        return false;
    }
}
