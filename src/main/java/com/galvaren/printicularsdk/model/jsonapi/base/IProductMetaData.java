/*
 * Per-product settings: editing, removal-warning and filter switches, frame and wrap, template and
 * transformation ids, ratio and orientation overrides, and nested cart, card, mobile, photo book
 * and render meta data.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData;

public interface IProductMetaData {
    /**
     * These three flags are primitive booleans and can't be null, while hasFrame is a Boolean that
     * can.
     */
    boolean enableRemovalWarning();

    boolean requiresEditing();

    boolean imageFiltersEnabled();

    Boolean hasFrame();

    Integer getWrap();

    String getSubcategoryId();

    String getTemplateCategoryOverride();

    String getDefaultTransformationId();

    String getBackupTransformationId();

    String getDefaultProductTemplateId();

    String getRatioOverride();

    ProductMetaData.Filter getDefaultImageFilter();

    ProductMetaData.OrientationOverride getOrientationOverride();

    IProductMetaDataCart getCartMetaData();

    ICard getCard();

    IProductMobileMetaData getMobileMetaData();

    IPhotoBookMetaData getPhotoBookMetaData();

    IProductRender getProductRender();
}
