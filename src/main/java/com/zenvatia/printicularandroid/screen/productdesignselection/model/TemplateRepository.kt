/*
 * Fetches product templates from the SDK by category, keeps only those with a rasterized first
 * page, and accumulates them for the caller. getDesignTemplates either hands back cached templates
 * or requests a first page by offset, and page continues from the next link that handleResponse
 * stores per category. Category 3 caches in the order's cardProductTemplates, while every other
 * category shares allTemplates. Results and errors go through callbacks, and handleResponse and
 * the error paths switch to the main dispatcher first.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection.model

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.model.PrinticularOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository to retrieve product design templates based on category ID.
 */
class TemplateRepository(private val printicularOrder: PrinticularOrder, private val printicularSdk: PrinticularSDK) {
    /**
     * Shared by every category except 3, so templates fetched for different categories build up in
     * one list; nothing in this class clears it.
     */
    val allTemplates = arrayListOf<ProductTemplate>()

    /**
     * Paging cursor for each category, held by this repository instance.
     */
    private val nextLinks = hashMapOf<Int, String?>()

    /**
     * When the cache for the category is non-empty and forceUpdate is false, onNextItems runs at
     * once on the caller's context, not the main dispatcher, and no request is made.
     */
    suspend fun getDesignTemplates(printServiceId: Int,
                                   categoryId: Int,
                                   forceUpdate: Boolean,
                                   onNextItems: (templates: List<ProductTemplate>) -> Unit,
                                   onError: (error: Throwable) -> Unit,
                                   onLastPageFetched: () -> Unit) {
        val templates = if (printicularOrder.cardProductTemplates != null && categoryId == 3) printicularOrder.cardProductTemplates else allTemplates
        if (templates.isNotNullOrEmpty() && !forceUpdate) {
            onNextItems.invoke(templates)
        } else {
            try {
                // Unmapped category ids give a null group type here, and the offset comes from
                // getOffset.
                val templateResponse = printicularSdk.getTemplates(getTemplateGroupType(categoryId),
                    productTypeId = null,
                    published = null,
                    sizes = null,
                    paperIds = null,
                    orientation = null,
                    resolution = null,
                    includeRelatedResource = printServiceId.toString(),
                    templateCount = TEMPLATES_PER_PAGE,
                    templatesOffset = getOffset(categoryId))

                handleResponse(templates!!, categoryId, templateResponse, onNextItems, onLastPageFetched)
            } catch (e: Exception) {
                // Any failure is wrapped in a PrinticularSdkError whose detail is the exception
                // message, or "Unknown error" when it has none.
                withContext(Dispatchers.Main) {
                    onError.invoke(
                        PrinticularSdkError("0",
                            "0",
                            "Template Error",
                            e.message ?: "Unknown error",
                            Any()))
                }
            }
        }
    }

    suspend fun page(printServiceId: Int,
                     categoryId: Int,
                     onNextItems: (templates: List<ProductTemplate>) -> Unit,
                     onError: (error: Throwable) -> Unit,
                     onLastPageFetched: () -> Unit) {
        val templates = if (printicularOrder.cardProductTemplates != null && categoryId == 3) printicularOrder.cardProductTemplates else allTemplates
        val nextLink = nextLinks[categoryId]
        // With no stored link for this category and a non-empty card list on the order, this falls
        // back to a forced first-page fetch; the card check applies whatever the category is.
        if (nextLink == null && printicularOrder.cardProductTemplates.isNotNullOrEmpty()) {
            getDesignTemplates(printServiceId, categoryId, true, onNextItems, onError, onLastPageFetched)
        } else {
            try {
                val templateResponse = printicularSdk.getPagedTemplates(nextLink)
                handleResponse(templates!!, categoryId, templateResponse, onNextItems, onLastPageFetched)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onError.invoke(
                        PrinticularSdkError("0",
                            "0",
                            "Template Error",
                            e.message ?: "Unknown error",
                            Any()))
                }
            }
        }
    }

    private suspend fun handleResponse(templates: MutableList<ProductTemplate>,
                                       categoryId: Int,
                                       templateResponse: PagedProductTemplateResponse,
                                       onNextItems: (templates: List<ProductTemplate>) -> Unit,
                                       onLastPageFetched: () -> Unit) {
        // Keep only templates with a variant whose first page has a raster image
        templateResponse.productTemplateList?.let { templateList ->
            templateList.forEach { template ->
                var hasRasterUrl = false
                // A template qualifies if any one variant has a non-empty raster URL on its first
                // page; templates with no variants or no pages are dropped.
                template.variants?.forEach { variant ->
                    variant.pages?.let {
                        if (it.firstOrNull()?.rasterUrl.isNotNullOrEmpty()) {
                            hasRasterUrl = true
                        }
                    }
                }
                // Relies on ProductTemplate equality, so a template already in the list from an
                // earlier page is not added again.
                if (hasRasterUrl && !templates.contains(template)) {
                    templates.add(template)
                }
            }
        }

        // When next is non-null and equals last, this response also counts as the final page, so
        // onLastPageFetched fires even though a next link is stored below.
        if (templateResponse.links?.next != null && templateResponse.links?.next == templateResponse.links?.last) {
            if (templateResponse.links?.last != null) {
                onLastPageFetched.invoke()
            }
        }

        // This and the check above cannot both fire for one response, since the first requires a
        // non-null next.
        if (templateResponse.links?.next == null) {
            onLastPageFetched.invoke()
        }
        // Set after each response so the next page() call for this category resumes from this
        // link. A null value means the response offered no further page.
        nextLinks[categoryId] = templateResponse.links?.next

        // The merge and onNextItems both run on the main dispatcher.
        withContext(Dispatchers.Main) {
            if (categoryId == 3) {
                templates.forEach {
                    if (!printicularOrder.cardProductTemplates.contains(it)) {
                        printicularOrder.cardProductTemplates.toMutableList().add(it)
                    }
                }
                // For category 3 the callback receives the order's card template list.
                onNextItems.invoke(printicularOrder.cardProductTemplates)
            } else {
                templates.forEach {
                    if (!allTemplates.contains(it)) {
                        allTemplates.add(it)
                    }
                }
                // The callback gets the whole shared list, including templates gathered for other
                // non-card categories.
                onNextItems.invoke(allTemplates)
            }
        }
    }

    /**
     * Maps the supported category ids to group type strings; any other id yields null.
     */
    private fun getTemplateGroupType(id: Int): String? {
        return when (id) {
            59 -> NBA
            57 -> HOT_WHEELS_GROUP_TYPE
            56 -> BARBIE_GROUP_TYPE
            22 -> MUGS_GROUP_TYPE
            3 -> CARD_GROUP_TYPE
            47 -> STEIN_GROUP_TYPE
            20 -> CALENDAR
            else -> null
        }
    }

    /**
     * For category 3 the offset is the number of card templates the order already holds; for
     * example, with 100 held, the first-page request skips 100. Every other category starts at 0.
     */
    private fun getOffset(categoryId: Int): Int {
        return if (categoryId == 3) printicularOrder.cardProductTemplates?.size ?: 0 else 0
    }

    companion object {
        private const val CALENDAR = "photo-calendars"
        private const val MUGS_GROUP_TYPE = "photo-mugs"
        private const val CARD_GROUP_TYPE = "cards"
        private const val STEIN_GROUP_TYPE = "glass-stein"
        private const val CARD = "card"
        private const val DRINKWARE = "drinkware"
        private const val STEIN = "drinkware-glass-stein"

        private const val NBA = "mattel-nba"
        private const val HOT_WHEELS = "hot wheels"
        private const val HOT_WHEELS_GROUP_TYPE = "mattel-hot-wheels"
        private const val BARBIE = "barbie"
        private const val BARBIE_GROUP_TYPE = "mattel-barbie"

        /**
         * Sets the page size only on the offset-based first request; later pages follow the links
         * the server returns.
         */
        private const val TEMPLATES_PER_PAGE = 100
    }
}
