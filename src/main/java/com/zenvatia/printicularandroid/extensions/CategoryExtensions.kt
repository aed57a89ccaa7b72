package com.zenvatia.printicularandroid.extensions

import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.ICategoryImage

/**
 * The category image marked as thumbnail, else the first one.
 */
fun ICategory.getCategoryImageThumbnail(): ICategoryImage? =
    categoryImages?.firstOrNull { it.productImageMetaData?.mobileMetaData?.isThumbnail == true }
        ?: categoryImages?.firstOrNull()
