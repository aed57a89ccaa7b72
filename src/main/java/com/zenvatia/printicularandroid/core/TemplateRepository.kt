/*
 * Fetches product templates and template group tags through the Printicular SDK and keeps the
 * results in in-memory lists that callers receive through callbacks. getDesignTemplates loads a
 * first page into templates and records the response's next link, and page then follows that link
 * to append further pages. page does nothing until getDesignTemplates or getTemplates has stored a
 * next link. Offset-based requests use the current size of templates as their offset. Fetched
 * templates are kept only if a variant's first page has a raster URL, and caught failures reach
 * onError wrapped as a PrinticularSdkError titled "Template Error".
 */
package com.zenvatia.printicularandroid.core

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.model.PrinticularOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TemplateRepository(
    private val printicularOrder: PrinticularOrder,
    private val printicularSdk: PrinticularSDK
) {

    /**
     * Design templates accumulated by getDesignTemplates and page. Its size is also the paging
     * offset that getOffset returns.
     */
    val templates: ArrayList<ProductTemplate> = arrayListOf()
    /**
     * Group tags from the latest getProductTemplateTags call. They are cleared at the start of
     * each call.
     */
    val templateGroups: ArrayList<ProductTemplateGroupTag> = arrayListOf()
    /**
     * Folded-card page templates. getTemplatePages fills this once and returns it as a cache
     * afterwards.
     */
    val templatePages: ArrayList<ProductTemplate> = arrayListOf()
    /**
     * Filters that page passes back to getDesignTemplates when it refetches from offset 0.
     */
    var selectedFilters: List<ProductTemplateGroupTag>? = null

    /**
     * This repository's paging cursor. It is null until a fetch returns a next link, and again
     * after the last page.
     */
    private var nextLink: String? = null

    companion object {
        private const val INSTAX_GROUP_TYPE = "instax-style-print"
        private const val CARD_GROUP_TYPE = "cards"
        private const val FOLDED_CARDS_GROUP = "folded-cards"
        private const val FOLDED_CARDS_PAGES_GROUP = "folded-card-pages"
        private const val CARD_CATEGORY = "card"
        private const val PHOTO_BOOKS = "photo-books"
        private const val HOT_WHEELS_GROUP_TYPE = "mattel-hot-wheels"
        private const val BARBIE_GROUP_TYPE = "mattel-barbie"
        private const val NBA = "mattel-nba"
        private const val MUGS_GROUP_TYPE = "photo-mugs"
        private const val STEIN_GROUP_TYPE = "glass-stein"
        private const val POSTER_GROUP_TYPE = "poster"
        private const val PHOTO_STRIP_GROUP_TYPE = "photo-strip"
        /**
         * Default page size for offset requests. getTemplatePages always uses it.
         */
        private const val TEMPLATES_PER_PAGE = 100

        // Card Tags
        const val CARD_INSIDE_LEFT = "card-inside-left"
        const val CARD_INSIDE_RIGHT = "card-inside-right"
        const val CARD_FRONT = "card-front"
        const val CARD_BACK = "card-back"

        /**
         * Sent to the SDK as the string "0.01", together with the ratios in getTemplates.
         */
        const val TEMPLATES_RATIO_TOLERANCE = 0.01
    }

    /**
     * Resolves the group type and asks the SDK for that type's tags. A null SDK result is reported
     * through onError. Only PrinticularSdkError is caught here, so any other exception reaches the
     * caller. Both callbacks run on the caller's coroutine context, not on Main.
     */
    suspend fun getProductTemplateTags(
        categoryId: Int,
        templateGroupType: String? = null,
        isFolded: Boolean,
        onNextItems: (List<ProductTemplateGroupTag>) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        templateGroups.clear()

        if (templateGroups.isNotEmpty()) {
            onNextItems(templateGroups)
            return
        }

        try {
            // An explicit templateGroupType wins. categoryId and isFolded are used only when it is
            // null, and an unmapped category leaves groupType null.
            val groupType = templateGroupType ?: getTemplateGroupType(categoryId, isFolded)
            val groups = printicularSdk.getProductTemplateGroupTags(null, null, groupType)

            if (groups == null) {
                onError(PrinticularSdkError("0", "0", "Template Error", "Unknown error", Any()))
                return
            }

            templateGroups.addAll(groups)

            onNextItems(templateGroups)

        } catch (error: PrinticularSdkError) {
            onError(PrinticularSdkError("0", "0", "Template Error", error.message ?: "Unknown error", Any()))
        }
    }

    /**
     * Runs one offset-based template query with list arguments joined by commas, for example
     * ratios ["1:1", "4:3"] become "1:1,4:3". Results go only to onNextItems and are not added to
     * templates. nextLink is still updated, so a later page call follows this query.
     */
    suspend fun getTemplates(
        templateType: String?,
        categoryNames: List<String>? = null,
        ratios: List<String>? = null,
        filters: List<ProductTemplateGroupTag>? = null,
        onNextItems: (List<ProductTemplate>) -> Unit,
        onError: (Throwable) -> Unit,
        onLastPageFetched: () -> Unit,
        templatesPerPage: Int = TEMPLATES_PER_PAGE
    ) {
        val categories = categoryNames?.joinToString(",")
        val selectedFiltersIds = filters?.joinToString(",")
        val ratiosList = ratios?.joinToString(",")

        try {
            val response = printicularSdk.getTemplates(
                templateType,
                categories,
                null,
                ratiosList,
                TEMPLATES_RATIO_TOLERANCE.toString(),
                selectedFiltersIds,
                null,
                null,
                templatesPerPage,
                getOffset()
            )

            // Keeps a template only if some variant's first page has a non-empty rasterUrl. A
            // template whose variants or pages are all null is dropped.
            val filteredTemplates = response.productTemplateList?.filter {
                it.variants?.any { variant ->
                    variant.pages?.firstOrNull()?.rasterUrl.isNotNullOrEmpty()
                } ?: false
            } ?: listOf()

            // onLastPageFetched fires before onNextItems, so a caller learns that paging has ended
            // before it receives the final items.
            if (response.links?.next == null) {
                onLastPageFetched()
            }

            nextLink = response.links?.next

            onNextItems(filteredTemplates)

        } catch (error: Exception) {
            onError(PrinticularSdkError("0", "0", "Template Error", error.message ?: "Unknown error", Any()))
        }
    }

    suspend fun getDesignTemplates(
        categoryId: Int,
        templateType: String?,
        categoryNames: List<String>? = null,
        isFolded: Boolean,
        filters: List<ProductTemplateGroupTag>? = null,
        forceUpdate: Boolean,
        onNextItems: (List<ProductTemplate>) -> Unit,
        onError: (Throwable) -> Unit,
        onLastPageFetched: () -> Unit,
        templatesPerPage: Int = TEMPLATES_PER_PAGE
    ) {
        // Held templates are returned as they are unless forceUpdate is set. In that case no
        // request is made and nextLink is unchanged.
        if (templates.isNotEmpty() && !forceUpdate) {
            onNextItems(templates)
            return
        }

        if(forceUpdate){
            // Empties templates, so getOffset returns 0 and the request starts again from the
            // first page.
            templates.removeAll(templates.toSet())
        }

        val selectedFiltersIds = filters?.joinToString(",")

        try {
            // templateType takes precedence over the category mapping. For the special card
            // category, isFolded selects between folded and flat cards.
            val groupType = templateType ?: getTemplateGroupType(categoryId, isFolded)

            val response = printicularSdk.getTemplates(
                groupType,
                null,
                null,
                null,
                null,
                selectedFiltersIds,
                null,
                null,
                templatesPerPage,
                getOffset()
            )

            val filteredTemplates = response.productTemplateList
                ?.filter {
                    it.variants
                        ?.any { variant -> variant.pages?.firstOrNull()?.rasterUrl.isNotNullOrEmpty() }
                        ?: false
                } ?: emptyList()

            // Results are appended, so onNextItems receives every template held so far, not just
            // this page.
            templates.addAll(filteredTemplates)

            if (response.links?.next == null) {
                onLastPageFetched()
            }

            nextLink = response.links?.next

            // Unlike getTemplates, this method delivers both callbacks on the Main dispatcher.
            withContext(Dispatchers.Main) {
                onNextItems(templates)
            }

        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                onError(PrinticularSdkError("0", "0", "Template Error", error.message ?: "Unknown error", Any()))
            }
        }
    }

    /**
     * Requests page templates tagged inside-left, inside-right and back for the given print
     * service. It makes one request at offset 0 with TEMPLATES_PER_PAGE results. It never sets
     * nextLink, so page does not continue this query.
     */
    suspend fun getTemplatePages(printServiceId: String?, onNextItems: (List<ProductTemplate>) -> Unit, onError: (Throwable) -> Unit, onLastPageFetched: () -> Unit) {
        if (templatePages.isNotEmpty()) {
            onNextItems(templatePages)
            return
        }

        try {
            val response = printicularSdk.getTemplates(
                FOLDED_CARDS_PAGES_GROUP,
                null,
                "$CARD_INSIDE_LEFT,$CARD_INSIDE_RIGHT,$CARD_BACK",
                null,
                null,
                null,
                null,
                printServiceId,
                TEMPLATES_PER_PAGE,
                0
            )

            // Skips templates that templatePages already contains, compared by equals. There is no
            // raster URL filter here.
            val filteredTemplates = response.productTemplateList?.filter {
                !templatePages.contains(it)
            } ?: listOf()

            templatePages.addAll(filteredTemplates)

            if(response.links?.next == null){
                onLastPageFetched()
            }

            withContext(Dispatchers.Main) {
                onNextItems(templatePages)
            }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                onError(PrinticularSdkError("0", "0", "Template Error", error.message ?: "Unknown error", Any()))
            }
        }
    }

    /**
     * Fetches the page behind nextLink and appends it to either the order's card templates or
     * templates, then passes that whole list to onNextItems on Main.
     */
    suspend fun page(
        categoryId: Int,
        templateType: String?,
        categoryNames: List<String>? = null,
        isFolded: Boolean,
        onNextItems: (List<ProductTemplate>) -> Unit,
        onError: (Throwable) -> Unit,
        onLastPageFetched: () -> Unit,
    ) {
        // Returns silently with no callback when no next link has been stored, or when the last
        // page was already reached.
        if (nextLink == null) {
            return
        }

        // For the special card category with order card templates present, new pages extend the
        // order's list instead of templates.
        val fetchedTemplates =
            if (printicularOrder.cardProductTemplates != null && categoryId == BuildConfig.SPECIAL_CATEGORY_CARD) {
                printicularOrder.cardProductTemplates!!
            } else {
                templates
            }

        // When the order already has card templates but nothing is held yet, paging ignores
        // nextLink. It calls getDesignTemplates with forceUpdate, which fetches from offset 0.
        if(printicularOrder.cardProductTemplates.isNotNullOrEmpty() && fetchedTemplates.isEmpty()) {
            getDesignTemplates(
                categoryId = categoryId,
                templateType = templateType,
                categoryNames = categoryNames,
                isFolded = isFolded,
                filters = selectedFilters,
                forceUpdate = true,
                onNextItems = onNextItems,
                onError = onError,
                onLastPageFetched = onLastPageFetched,
            )
            return
        }

        try {
            // This request follows the stored link itself rather than an offset, so page keeps
            // working even when templates was filled by another path.
            val response = printicularSdk.getPagedTemplates(nextLink)

            val filteredTemplates = response?.productTemplateList?.filter {
                it.variants?.any { variant ->
                    variant.pages?.firstOrNull()?.rasterUrl.isNotNullOrEmpty()
                } ?: false
            } ?: emptyList()

            // A null response adds nothing and counts as the last page. nextLink is then cleared,
            // which ends paging.
            fetchedTemplates.addAll(filteredTemplates)

            if (response?.links?.next == null) {
                onLastPageFetched()
            }

            nextLink = response?.links?.next

            withContext(Dispatchers.Main) {
                onNextItems(fetchedTemplates)
            }
        } catch (error: Exception) {
            withContext(Dispatchers.Main) {
                onError(
                    PrinticularSdkError(
                        "0",
                        "0",
                        "Template Error",
                        error.message ?: "Unknown error",
                        Any()
                    )
                )
            }
        }
    }

    // Maps a category id to the template group type used by the SDK.
    private fun getTemplateGroupType(id: Int, isFolded: Boolean): String? {
        // For example, the special card category with isFolded false maps to "cards", and with
        // isFolded true maps to "folded-cards". Any category not listed maps to null.
        return when (id) {
            BuildConfig.SPECIAL_CATEGORY_CARD -> {
                if (isFolded) FOLDED_CARDS_GROUP else CARD_GROUP_TYPE
            }

            BuildConfig.CATEGORY_NBA -> NBA
            BuildConfig.CATEGORY_DRINKWARE -> MUGS_GROUP_TYPE
            BuildConfig.CATEGORY_STEIN -> STEIN_GROUP_TYPE
            BuildConfig.CATEGORY_POSTER -> POSTER_GROUP_TYPE
            BuildConfig.CATEGORY_PHOTO_BOOKS -> PHOTO_BOOKS
            BuildConfig.CATEGORY_HOT_WHEELS -> HOT_WHEELS_GROUP_TYPE
            BuildConfig.CATEGORY_BARBIE -> BARBIE_GROUP_TYPE
            BuildConfig.CATEGORY_INSTAX -> INSTAX_GROUP_TYPE
            BuildConfig.CATEGORY_MAGNET_PHOTO_STRIP -> PHOTO_STRIP_GROUP_TYPE
            else -> null
        }
    }

    /**
     * With 100 templates held, the offset is 100, so the next offset request starts after them. A
     * forced refresh empties the list and returns to 0.
     */
    private fun getOffset(): Int {
        return templates.size
    }

}
