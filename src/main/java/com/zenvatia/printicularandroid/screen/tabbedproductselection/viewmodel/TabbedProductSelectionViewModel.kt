/*
 * Backs a tabbed product selection screen with Compose state and a shared PrinticularOrder. setUp
 * picks one child product list from the "mobile-category-selection" section, publishes it in
 * uiState, then launches a template fetch. The fetch walks each child list's products, works out
 * category names and aspect ratios, and asks TemplateRepository for templates only for keys not
 * yet cached in printicularOrder.licensedProductTemplates; isLoading is set to false once every
 * row's key is cached or a fetch fails. getProductGroups reads that same cache to pair products
 * with templates, and assignLineItem and setProductGroup write the user's choices back into the
 * shared order.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.ProductMetaData.OrientationOverride
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.screen.tabbedproductselection.model.TabbedProductSelectionUIState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

class TabbedProductSelectionViewModel(
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker
) : ViewModel() {

    /**
     * Only this class writes the state; callers see it read-only through uiState.
     */
    private val _uiState = mutableStateOf(TabbedProductSelectionUIState())
    val uiState: State<TabbedProductSelectionUIState> = _uiState

    /**
     * If no section or child list matches productListKey, productList is null, the fetch loop does
     * nothing, and isLoading keeps its default.
     */
    fun setUp(productListKey: String?) {
        // Get product list for this screen
        val productList = printicularOrder.clientRegionProductLists
            ?.firstOrNull { it.section == "mobile-category-selection" }
            ?.productList?.childProductListLists
            ?.firstOrNull { it.childProductList?.listKey == productListKey }
            ?.childProductList

        // Replaces the whole state, so every field not passed here is reset to its default.
        _uiState.value = TabbedProductSelectionUIState(
            productListKey = productListKey,
            productList = productList
        )

        // Must run after the state is set, because getProductTemplates reads the product list from
        // uiState rather than taking it as an argument.
        viewModelScope.launch {
            getProductTemplates()
        }
    }

    /**
     * Keeps the order to a single item: the existing item is kept only when the first line item of
     * the first order item has the same product category and the same template id.
     */
    fun assignLineItem(product: IProduct, productTemplate: ProductTemplate) {
        if (printicularOrder.v2OrderItems.isNotEmpty()) {
            val existingLineItem = printicularOrder.v2OrderItems.first().lineItems.first()
            if (existingLineItem.product?.category == product.category) {
                // If the line item is the same, there's no need to reassign it
                if (existingLineItem.productTemplate?.id == productTemplate.id) {
                    return
                }
            }
            // Clears every order item, not just the first, so the order holds exactly one item
            // after the add below.
            printicularOrder.v2OrderItems.clear()
        }
        val orderItem = ProductFirstOrderItem(product)
        val lineItem = orderItem.lineItems.first()
        lineItem.productTemplate = productTemplate
        printicularOrder.v2OrderItems.add(orderItem)
    }

    /**
     * Sorts rows by descending sortOrder and groups each row's first product by subcategoryId,
     * keeping first-seen order. Each group's templates are those cached for that subcategory that
     * also list it among their categories. Groups with no templates are dropped. A list without
     * templateType gives an empty result.
     */
    fun getProductGroups(productList: IProductList): List<ProductGroup> {
        var productGroups = listOf<ProductGroup>()
        val type = productList.productListMetaData?.templateType ?: return emptyList()
        val groupedProducts = LinkedHashMap<String, ArrayList<IProduct>>()

        productList.productListRows?.sortedByDescending { it.sortOrder }?.forEach { row ->
            var product = row.productListRowProducts?.first()?.product
            val productKey = product?.productMetaData?.subcategoryId
            if (productKey != null && product != null) {
                // Creates the bucket on first sight of a key; for example, rows with subcategories
                // 5, 7, 5 give two groups, 5 with two products and 7 with one.
                groupedProducts[productKey] = groupedProducts[productKey] ?: arrayListOf()
                groupedProducts[productKey]?.add(product)
            }
        }
        // Templates come only from the cache that getProductTemplates fills. If this runs before
        // those fetches finish, uncached groups get empty lists and are removed below.
        groupedProducts.forEach { (productKey, products) ->
            val filteredByType =
                printicularOrder.licensedProductTemplates[getKey(type, productKey.toInt())]
                    ?: listOf()
            var items = filteredByType.filter { template ->
                template.categories?.any { it.category?.id == productKey } == true
            }
            productGroups = productGroups.plus(ProductGroup(products, items, type))
        }
        productGroups = productGroups.filter { it.productTemplates.isNotEmpty() }

        return productGroups
    }

    fun setProductGroup(productGroup: ProductGroup) {
        printicularOrder.productGroup = productGroup
    }

    /**
     * The one key format shared by fetch, completion check and grouping, so changing it here
     * changes all lookups. For example, ("card", 12) gives
     * "templateType:card_productCategoryId:12".
     */
    private fun getKey(templateType: String, productCategoryId: Int) : String {
        return "templateType:${templateType}_productCategoryId:${productCategoryId}"
    }

    private suspend fun getProductTemplates() {
        val templateRepository = TemplateRepository(printicularOrder, sdk)

        uiState.value.productList?.childProductListLists?.forEach { list ->
            val productList = list.childProductList ?: return@forEach
            // Keyed by category name, so each name is fetched once, using the product last mapped
            // to it.
            val categoryNameToProduct = getProductCategoryMap(productList)
            val templateType = productList.productListMetaData?.templateType ?: return@forEach

            categoryNameToProduct.forEach { (categoryName, product) ->
                val productSizeRatios = getProductsSizeRatios(product)
                // A product without subcategoryId is cached under category id -1.
                val key = getKey(
                    templateType, product.productMetaData?.subcategoryId?.toInt() ?: -1
                )

                // Already cached: no request is made, but completion is rechecked so a fully
                // cached list still clears isLoading.
                if (printicularOrder.licensedProductTemplates[key] != null) {
                    if (uiState.value.isLoading && hasFetchedAllProductTemplates()) {
                        _uiState.value = _uiState.value.copy(isLoading = false)
                    }
                } else {
                    // Each delivered batch is stored under this key. isLoading is cleared only
                    // once every row's key is present. onError clears isLoading even if other
                    // categories are still missing. Batches are requested TEMPLATES_PER_PAGE at a
                    // time.
                    templateRepository.getTemplates(
                        templateType,
                        listOf(categoryName),
                        productSizeRatios.ifEmpty { null },
                        null,
                        onNextItems = { productTemplateList ->
                            printicularOrder.addLicensedProductTemplates(key, productTemplateList)
                            if (uiState.value.isLoading && hasFetchedAllProductTemplates()) {
                                _uiState.value = _uiState.value.copy(isLoading = false)
                            }
                        },
                        onError = {
                            it?.printStackTrace()
                            _uiState.value = _uiState.value.copy(isLoading = false)
                        },
                        {},
                        TEMPLATES_PER_PAGE
                    )
                }
            }
        }
    }

    /**
     * Walks every product in every row, not just the first. Each product is mapped to all category
     * names of its CategoryListItem, and a later product overwrites an earlier one with the same
     * name. Products whose subcategoryId resolves to no item are skipped.
     */
    private fun getProductCategoryMap(productList: IProductList): HashMap<String, IProduct> {
        val map = HashMap<String, IProduct>()
        productList.productListRows?.forEach { row ->
            row.productListRowProducts?.forEach {
                val product = it.product ?: return@forEach
                val metadata = product.productMetaData
                val categoryId = metadata?.subcategoryId
                CategoryListItem.getCategoryListItem(categoryId)?.categoryNames?.forEach { categoryName ->
                    map[categoryName] = product
                }
            }
        }
        return map
    }

    /**
     * True when every row whose first product resolves to a CategoryListItem has a cache entry.
     * Lists without templateType, and a missing product list, count as done.
     */
    private fun hasFetchedAllProductTemplates(): Boolean {
        var hasFetchedAll = true
        uiState.value.productList?.childProductListLists?.forEach { list ->
            val productList = list.childProductList ?: return@forEach
            val productRows = productList.productListRows
            val templateType = productList.productListMetaData?.templateType ?: return@forEach
            productRows?.forEach { row ->
                val product = row.productListRowProducts?.first()?.product
                val category =
                    CategoryListItem.getCategoryListItem(product?.productMetaData?.subcategoryId)
                // Rows whose product has no known category are not waited for, matching the rows
                // skipped by getProductCategoryMap.
                category ?: return@forEach
                if (printicularOrder.licensedProductTemplates[getKey(
                        templateType,
                        product?.productMetaData?.subcategoryId?.toInt()
                                ?: -1
                    )] == null) {
                    hasFetchedAll = false
                }
            }
        }
        return hasFetchedAll
    }

    /**
     * Gives width/height ratios as strings. A 1200 by 1800 product gives "0.6666666666666666" for
     * PORTRAIT, "1.5" for LANDSCAPE, and both values otherwise. The list is empty when either
     * pixel size is null.
     */
    private fun getProductsSizeRatios(product: IProduct): List<String> {
        val ratios = mutableListOf<String>()
        val metadata = product.productMetaData
        val orientation = metadata?.orientationOverride
        val productWidth = product.getPixelWidth(true)
        val productHeight = product.getPixelHeight(true)
        if (productWidth != null && productHeight != null) {
            when (orientation) {
                OrientationOverride.PORTRAIT -> {
                    ratios.add("${min(productWidth, productHeight).toDouble() / max(productWidth, productHeight).toDouble()}")
                }
                OrientationOverride.LANDSCAPE -> {
                    ratios.add("${max(productWidth, productHeight).toDouble() / min(productWidth, productHeight).toDouble()}")
                }
                else -> {
                    ratios.add("${productWidth.toDouble() / productHeight.toDouble()}")
                    ratios.add("${productHeight.toDouble() / productWidth.toDouble()}")
                }
            }
        }
        return ratios
    }

    /**
     * Keeps templates that match the product's subcategory and have a variant whose first page has
     * a non-empty rasterUrl and a long/short ratio within 0.01 of the product's. When the product
     * has no subcategoryId, any template with at least one category passes the category test.
     */
    private fun filterTemplates(
        productTemplateList: List<ProductTemplate>,
        product: IProduct,
    ): List<ProductTemplate> {
        return productTemplateList.filter { productTemplate ->
            val maxSide = max(
                product.getPixelWidth(true) ?: 0,
                product.getPixelHeight(true) ?: 0
            )
            val minSide = min(
                product.getPixelWidth(true) ?: 0,
                product.getPixelHeight(true) ?: 0
            )
            // The product ratio is always long side over short side, taken from the photo book
            // cover, else from pixel size, else from ratioOverride.
            val productRatio = when {
                product.isPhotoBookProduct() -> {
                    (max(
                        product.productMetaData?.photoBookMetaData?.cover?.width ?: 0.0,
                        product.productMetaData?.photoBookMetaData?.cover?.height ?: 0.0
                    ) / min(
                        product.productMetaData?.photoBookMetaData?.cover?.width ?: 0.0,
                        product.productMetaData?.photoBookMetaData?.cover?.height ?: 0.0
                    ))
                }
                product.productMetaData?.ratioOverride == null -> {
                    maxSide.toDouble() / minSide
                }
                else -> {
                    // ratioOverride is split as "a:b"; for example, "2:3" gives max 3 over min 2,
                    // which is 1.5.
                    val dim1 = product.productMetaData!!.ratioOverride!!.split(":")[0].toDouble()
                    val dim2 = product.productMetaData!!.ratioOverride!!.split(":")[1].toDouble()
                    (max(dim1, dim2) / min(dim1, dim2))
                }
            }
            val isCorrectSubcategory =
                productTemplate.categories?.firstOrNull { productTemplateCategory -> product.productMetaData?.subcategoryId == null || productTemplateCategory.category?.id == product.productMetaData?.subcategoryId } != null

            isCorrectSubcategory && productTemplate.variants?.firstOrNull { variant ->
                variant.pages?.firstOrNull()?.rasterUrl.isNullOrEmpty().not() && (getPageRatio(variant)?.let {
                    abs(
                        it - productRatio
                    ) < 0.01
                } == true)
            } != null
        }
    }

    /**
     * Returns null when the variant has no pages. A missing width or height becomes 0.0, giving
     * Infinity or NaN, which never passes the 0.01 comparison. For example, a page of 800 by 1200
     * gives 1.5.
     */
    private fun getPageRatio(variant: ProductTemplateVariant): Double? {
        val page = variant.pages?.firstOrNull() ?: return null
        val width = page.width?.toDouble() ?: 0.0
        val height = page.height?.toDouble() ?: 0.0
        return max(width, height) / min(width, height)
    }

    /**
     * provideFactory builds a ViewModelProvider.Factory that creates the view model with the given
     * SDK, order and tracker. TEMPLATES_PER_PAGE sets the batch size passed to getTemplates.
     */
    companion object Factory {
        const val TEMPLATES_PER_PAGE = 100

        fun provideFactory(
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                TabbedProductSelectionViewModel(
                    sdk, printicularOrder, tracker
                )
            }
        }
    }
}
