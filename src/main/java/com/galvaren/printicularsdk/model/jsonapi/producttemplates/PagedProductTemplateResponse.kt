/*
 * One page of product templates plus optional paging links. productTemplateList is lateinit and
 * must be assigned before it is read.
 */
package com.galvaren.printicularsdk.model.jsonapi.producttemplates

import com.galvaren.printicularsdk.model.Links

import java.io.Serializable

class PagedProductTemplateResponse : Serializable {
    var links: Links? = null
    lateinit var productTemplateList: List<ProductTemplate>
}
