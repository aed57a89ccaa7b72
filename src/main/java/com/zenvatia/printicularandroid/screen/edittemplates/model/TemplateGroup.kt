/*
 * Pairs a display name with the product templates grouped under it.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.model

import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate

data class TemplateGroup(
    val displayName: String,
    val relatedTemplates: List<ProductTemplate>
)
