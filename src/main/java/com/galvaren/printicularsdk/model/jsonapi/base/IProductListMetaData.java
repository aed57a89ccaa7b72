/*
 * Meta data of a product list, all held as strings: category, content ids, flow, logos, template
 * type and UI.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListMetaData {
    String getCategoryName();

    String getContentId();

    String getFlow();

    String getLeftLogo();

    String getRightLogo();

    String getShowForContentId();

    String getTemplateType();

    String getUi();
}
