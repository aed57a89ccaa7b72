package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.extensions.isFilteredImageProduct
import com.zenvatia.printicularandroid.extensions.isMultiImageProduct
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.getVariantFromProduct

/*
 * The product and template helpers of extensions/ and model/ in the form the editor's presenters
 * call them: the product kinds as properties, the variant lookup with the template as argument.
 */

internal val IProduct.isPhotoBookProduct: Boolean get() = isPhotoBookProduct()

internal val IProduct.isMultiImageProduct: Boolean get() = isMultiImageProduct()

internal val IProduct.isFilteredImageProduct: Boolean get() = isFilteredImageProduct()

internal fun getVariantFromProduct(template: ProductTemplate, product: IProduct?): ProductTemplateVariant? =
    template.getVariantFromProduct(product)
