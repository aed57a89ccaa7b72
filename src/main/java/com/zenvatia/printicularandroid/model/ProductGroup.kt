package com.zenvatia.printicularandroid.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import java.io.Serializable

/**
 * Products offered together with the templates made for them; templateType says which kind of
 * templates they are.
 */
class ProductGroup(
    val products: List<IProduct>,
    val productTemplates: List<ProductTemplate>,
    val templateType: String?
) : Serializable
