/*
 * Contract for preloading images of the kind chosen by PreloadType, with print services supplied
 * lazily by a callback, plus queuing one product's images on demand.
 */
package com.zenvatia.printicularandroid.service.imagepreloader

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse

interface ImagePreloader {
    suspend fun preloadImages(
        context: Context,
        type: PreloadType,
        onGetPrintServices: () -> List<IPrintService>?,
        onCardTemplatesFetched: (PagedProductTemplateResponse) -> Unit,
    )

    fun preloadProductImage(product: IProduct)
}
