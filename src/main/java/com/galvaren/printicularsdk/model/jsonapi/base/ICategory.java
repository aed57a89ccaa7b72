package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

/**
 * Getter-form interface: Kotlin implementers override the getters, Kotlin callers may read the
 * members as properties.
 */
public interface ICategory {
    String getId();

    String getName();

    String getDisplayName();

    Integer getSortOrder();

    List<ICategoryImage> getCategoryImages();

    List<IProductTemplateGroupType> getProductTemplateGroupTypes();

    boolean hasProductTemplates();
}
