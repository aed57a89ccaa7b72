/*
 * Drives the design-template picker for one order item and product by fetching templates, further
 * pages and filter tags through the template repository, then turning each success or error
 * callback into show and hide calls on the attached view. The view is held only between subscribe
 * and unsubscribe, so every view call is null-safe and skipped while detached. Filter changes go
 * through a debounce, so only the last change within the wait triggers a forced reload.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DesignPresenter(private val orderItem: V2OrderItem,
                      private val selectedProduct: IProduct,
                      private val primaryCategoryId: Int?,
                      private val templateType: String?,
                      private val selectedTemplate: ProductTemplate?,
                      private val repository: TemplateRepository,
                      private val pagingListener: DesignActionListeners.PagingListener) : EditTemplatesContract.DesignPresenter, BaseCoroutine {

    private var view: EditTemplatesContract.DesignView? = null
    /**
     * Holds the pending debounced reload, so the next filter change can cancel it before
     * scheduling its own.
     */
    private var debounceJob: Job? = null

    /**
     * Set to true once any template fetch finishes, whether it succeeded or failed.
     */
    private var hasLoadedDesign = false

    override fun subscribe(designView: EditTemplatesContract.DesignView) {
        view = designView
    }

    override fun unsubscribe() {
        view = null
    }

    override suspend fun getTemplates(forceUpdate: Boolean) {
        // Clears the retry, empty and list states before the fetch, so only the loading state
        // shows until a callback picks one.
        view?.hideRetryLayout()
        view?.hideNoDesignView()
        view?.hideDesignRecyclerView()
        // The category id prefers primaryCategoryId over the product's own id. No filters are
        // passed here, and the third callback reports the last page to the paging listener.
        repository.getDesignTemplates(primaryCategoryId
                ?: selectedProduct.categoryId,
                templateType,
                getCategoryNamesList(),
                selectedProduct.isProductFolded,
                null,
                forceUpdate,
                {
                    onGetTemplates()
                },
                {
                    onErrorGettingTemplates(it)
                },
                {
                    pagingListener.onLastPageLoaded()
                })
    }

    override suspend fun pageTemplates() {
        // Paging narrows by the product's category name only, not by the override or subcategory
        // lookup that getTemplates uses.
        val categoryNames = selectedProduct.category?.name?.let { listOf(it) }
        repository.page(primaryCategoryId ?: selectedProduct.categoryId,
                templateType,
                categoryNames,
                selectedProduct.isProductFolded,
                {
                    view?.updateTemplateRecyclerView(it)
                },
                {
                    onErrorGettingTemplates(it)
                },
                {
                    pagingListener.onLastPageLoaded()
                })
    }


    /**
     * The first non-null source wins. If templateCategoryOverride is "A", the list is ["A"] even
     * when a subcategory item exists. With no override, no matching subcategory and no category
     * name, the result is null.
     */
    private fun getCategoryNamesList(): List<String>? {
        val categoryOverride = selectedProduct.templateCategoryOverride
        val subCategoryId = selectedProduct.productMetaData?.subcategoryId
        val categoryListItem = CategoryListItem.getCategoryListItem(subCategoryId)
        val categoryName = selectedProduct.category?.name
        return when {
            categoryOverride != null -> listOf(categoryOverride)
            categoryListItem != null -> categoryListItem.categoryNames
            categoryName != null -> listOf(categoryName)
            else -> null
        }
    }

    override suspend fun getTemplateFilters() {
        // Tags are requested with the product's own categoryId, ignoring primaryCategoryId.
        repository.getProductTemplateTags(selectedProduct.categoryId, null,
                selectedProduct.isProductFolded, {
            view?.showFilterRecyclerView()
            view?.updateFilterRecyclerView(selectedProduct.isProductFolded)
        }, {
            view?.hideFilterRecyclerView()
            it?.printStackTrace()
        })
    }

    override suspend fun setTemplateFilters(filters: List<ProductTemplateGroupTag>?) {
        // Stored on the repository right away, even though the reload below waits for the
        // debounce.
        repository.selectedFilters = filters
        view?.setUpLoadingDesignSelector()
        // debounce returns a lambda, and the trailing () runs it at once. With three filter taps
        // 200 ms apart, the first two jobs are cancelled, and only the last reloads, 500 ms after
        // the final tap.
        debounce {
            // Always forces an update with the chosen filters, and ignores the last-page signal.
            repository.getDesignTemplates(primaryCategoryId
                    ?: selectedProduct.categoryId,
                    templateType,
                    getCategoryNamesList(),
                    selectedProduct.isProductFolded,
                    filters,
                    true,
                    {
                        onGetTemplates()
                    },
                    {
                        onErrorGettingTemplates(it)
                    },
                    {
                    })
        }()
    }


    private fun onGetTemplates() {
        hasLoadedDesign = true
        view?.showHandle()
        // For photo books, first() throws if the order item has no line items or the first one has
        // no photos.
        val photo = if (selectedProduct.isPhotoBookProduct) orderItem.lineItems.first().photos.first()
        else orderItem.getPhoto(selectedProduct)
        view?.setUpDesignSelector(photo, selectedTemplate, orderItem.isDesignerPrint, repository, selectedProduct)
        view?.hideNoDesignView()
        view?.hideRetryLayout()
        view?.showDesignRecyclerView()
    }

    private fun onErrorGettingTemplates(error: Throwable?) {
        error?.printStackTrace()
        // Marked as loaded even on failure; the retry layout replaces the list.
        hasLoadedDesign = true
        view?.showRetryLayout()
        view?.hideDesignRecyclerView()
        view?.hideNoDesignView()
    }

    // Cancels any pending call and runs the function only after waitMs without a new call
    private fun debounce(
        waitMs: Long = 500L,
        destinationFunction: suspend () -> Unit
    ): () -> Unit {
        return {
            debounceJob?.cancel()
            // Launched in this presenter's coroutine scope, so the delay and the reload run off
            // the caller's suspend call.
            debounceJob = this.launch {
                delay(waitMs)
                destinationFunction()
            }
        }
    }
}
