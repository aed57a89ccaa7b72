package com.galvaren.printicularsdk.model.jsonapi.base;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so implementations and the lists they expose must hold serializable objects, or
 * Java serialization throws NotSerializableException.
 */
public interface IProduct extends Serializable {
    String getId();

    void setId(String id);

    String getName();

    String getProductCode();

    String getSecondaryProductCode();

    String getLongDescription();

    void setLongDescription(String longDescription);

    String getShortDescription();

    void setShortDescription(String shortDescription);

    String getCreatedAt();

    String getUpdatedAt();

    String getDeletedAt();

    String getDisplayFinish();

    String getDisplaySize();

    Double getDisplayWidth();

    Double getDisplayHeight();

    Integer getMinimumImages();

    Integer getMaximumImages();

    List<IPrice> getPrices();

    ICategory getCategory();

    /**
     * Returns the pixel width corresponding to the size of the product.
     *
     * @param includeWraps If true, the pixel width includes the wraps on either side
     *                              to account for the dimension of folds
     * @return null or pixelWidth
     */
    Integer getPixelWidth(boolean includeWraps);

    default Integer getPixelWidth() {
        return getPixelWidth(false);
    }

    /**
     * Returns the pixel height corresponding to the size of the product.
     *
     * @param includeWraps If true, the pixel height includes the wraps on either side
     *                              to account for the dimension of folds
     * @return null or pixelHeight
     */
    Integer getPixelHeight(boolean includeWraps);

    default Integer getPixelHeight() {
        return getPixelHeight(false);
    }

    List<IProductImage> getProductImages();

    String getCategoryName();

    int getCategoryId();

    /**
     * categoryId, parentProductId and printServiceId are non-null ints, unlike most members, so an
     * implementation must always supply a value.
     */
    int getParentProductId();

    int getPrintServiceId();

    String getTemplateCategoryOverride();

    String getDefaultProductTemplateId();

    Integer getMinimumResolution();

    Double getWarningResolutionPercentage();

    Double getProductRatio();

    String getCheckSum();

    Integer getPosition();

    IProductMetaData getProductMetaData();

    boolean isProductFolded();

    /**
     * hasFrame may return null, unlike isProductFolded, so check for null before branching on it.
     */
    Boolean hasFrame();

    List<IProductTag> getProductTags();

    Boolean getMetric();
}
