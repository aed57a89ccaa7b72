/*
 * Queues image URLs with an optional PreloadManager, picking the source by PreloadType. For
 * product and category images it walks every product of the print services returned by the
 * callback. A set local to each run skips URLs or category ids that were already queued. For card
 * templates it fetches templates from the SDK and queues their preview and thumbnail URLs. It then
 * passes the response to the callback on the main dispatcher. When preloadManager is null, the
 * walking and fetching still happen but nothing is queued.
 */
package com.zenvatia.printicularandroid.service.imagepreloader

import android.content.Context
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.extensions.getCategoryImageThumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoilImagePreloader(
    val preloadManager: PreloadManager?
) : ImagePreloader {

    override suspend fun preloadImages(
        context: Context,
        type: PreloadType,
        onGetPrintServices: () -> List<IPrintService>?,
        onCardTemplatesFetched: (PagedProductTemplateResponse) -> Unit
    ) {
        // A null service list ends the call for every type, card templates included, even though
        // that branch never reads the services.
        val printServices = onGetPrintServices() ?: return

        when (type) {
            PreloadType.PRODUCT_CATEGORY ->
                preloadProductCategoryImages(
                    printServices = printServices,
                )
            PreloadType.PRODUCT ->
                preloadProductImages(
                    printServices = printServices,
                )
            PreloadType.CARD_TEMPLATES -> preloadCardTemplateImages(
                context = context,
                onCardTemplatesFetched = onCardTemplatesFetched
            )
        }
    }

    /**
     * A fresh set is used for each call, so duplicates are dropped only among this product's own
     * images, not against earlier calls.
     */
    override fun preloadProductImage(product: IProduct) {
        preloadProductsImages(
            product = product,
            loadedProductImageURLs = mutableSetOf()
        )
    }

    private fun preloadProductCategoryImages(printServices: List<IPrintService>) {
        // One set is shared across all print services, so a category used by several products, for
        // example ten products in one category, is looked up and queued once.
        val loadedCategoryIds = mutableSetOf<String>()

        printServices.forEach { printService ->
            printService.products.orEmpty().forEach { product ->
                if (product.category != null) {
                    preloadProductsCategoryImages(product, loadedCategoryIds)
                }
            }
        }
    }

    private fun preloadProductImages(printServices: List<IPrintService>) {
        // Shared across all services, so an image URL repeated on different products is queued
        // only the first time it is seen.
        val loadedProductImageURLs = mutableSetOf<String>()
        printServices.forEach { printService ->
            printService.products.orEmpty().forEach { product ->
                if (product.productImages != null) {
                    preloadProductsImages(product, loadedProductImageURLs)
                }
            }
        }
    }

    private suspend fun preloadCardTemplateImages(
        context: Context,
        onCardTemplatesFetched: (PagedProductTemplateResponse) -> Unit
    ) {
        try {
            val templates = arrayListOf<ProductTemplate>()
            val loadedCardTemplateImageURLs = mutableSetOf<String>()

            val sharedPreferences =
                context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
            // Only one request is made, with page size TEMPLATES_PER_PAGE and a final argument of
            // 0, so templates beyond what this single response returns are not preloaded.
            val cardTemplatesResponse =
                PrinticularSDK.shared(sharedPreferences).getTemplates(
                    CARD_GROUP_TYPE,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    TEMPLATES_PER_PAGE,
                    0
                )

            templates.addAll(cardTemplatesResponse.productTemplateList.orEmpty())

            cardTemplatesResponse.productTemplateList?.forEach { productTemplate ->
                preloadCardTemplatesImages(productTemplate, loadedCardTemplateImageURLs)
            }

            // The callback runs only when the fetch succeeds, and always on the main dispatcher;
            // if an exception is thrown it is never called.
            withContext(Dispatchers.Main) {
                onCardTemplatesFetched(cardTemplatesResponse)
            }

        } catch (exception: Exception) {
            withContext(Dispatchers.Main) {
                exception.printStackTrace()
            }
        }
    }

    private fun preloadCardTemplatesImages(
        template: ProductTemplate,
        loadedCardTemplateImageURLs: MutableSet<String>
    ) {
        // Preview and thumbnail share the seen set, so when both carry the same URL it is queued
        // once.
        template.preview?.url?.let { url ->
            if (url !in loadedCardTemplateImageURLs) {
                preloadImage(url)
                loadedCardTemplateImageURLs.add(url)
            }
        }
        template.thumbnail?.url?.let { url ->
            if (url !in loadedCardTemplateImageURLs) {
                preloadImage(url)
                loadedCardTemplateImageURLs.add(url)
            }
        }
    }

    private fun preloadProductsImages(
        product: IProduct,
        loadedProductImageURLs: MutableSet<String>
    ) {
        product.productImages?.forEach {
            it.url?.let { url ->
                if (url !in loadedProductImageURLs) {
                    preloadImage(url)
                    loadedProductImageURLs += url
                }
            }
        }
    }

    private fun preloadProductsCategoryImages(
        product: IProduct,
        loadedCategoryIds: MutableSet<String>
    ) {
        product.category?.let {
            // A null id is never in the set, so a category without an id is handled again for
            // every product that carries it.
            if (it.id !in loadedCategoryIds) {
                val image = product.category?.getCategoryImageThumbnail()
                image?.let {
                    preloadImage(it.url)
                }
                // The id is recorded even when no thumbnail was found, so later products of that
                // category skip the lookup.
                it.id?.let { id -> loadedCategoryIds.add(id) }
            }
        }
    }

    /**
     * Null URLs are dropped here, and with a null preloadManager the call has no effect.
     */
    private fun preloadImage(url: String?) {
        url?.let {
            preloadManager?.enqueue(it)
        }
    }

    companion object {
        const val CARD_GROUP_TYPE = "cards"
        const val TEMPLATES_PER_PAGE = 100
    }
}
