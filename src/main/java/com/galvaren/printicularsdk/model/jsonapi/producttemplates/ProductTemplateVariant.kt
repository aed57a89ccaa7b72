/*
 * Variant of a template that holds a key and its list of pages, both read-only outside the class.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import java.io.Serializable

class ProductTemplateVariant : Serializable {
    var key: String? = null
        private set
    var pages: List<ProductTemplatePage>? = null
        private set
}
