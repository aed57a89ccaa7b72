/*
 * Shows the product's designs in a scrolling list, with a row of filter tags above it, and passes
 * the chosen design to ActionListener. init builds a fresh DesignPresenter, DesignListPresenter
 * and DesignFilterListPresenter for the given order item and product, then starts loading
 * templates and filters in the given scope. More pages are requested when the list scrolls near
 * its end. isLoadingPage and hasLoadedLastPage prevent duplicate or needless requests. The
 * presenter calls the show and hide methods here to switch between the loading, list, empty and
 * retry states.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetDesignsBinding
import com.zenvatia.printicularandroid.extensions.getCategoryName
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.DesignFilterListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.DesignListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.DesignPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.DesignFilterAdapter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.SelectDesignAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The design sheet: the backend's templates for the product (paged as the list scrolls), with the
 * tags to filter them by. Choosing a design is passed on to the editor.
 */
class SelectDesignBottomSheet(
    private val binding: ModalBottomSheetDesignsBinding,
    private val repository: TemplateRepository,
    private val scope: CoroutineScope,
    private val actionListener: DesignActionListeners.ActionListener,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : BaseBottomSheet(binding.root, binding.textViewTitle, binding.recyclerViewDesigns, baseBottomSheetActionListener),
    EditTemplatesContract.DesignView {

    /**
     * Set by init, and replaced each time init runs, together with the two list presenters.
     */
    override lateinit var presenter: EditTemplatesContract.DesignPresenter
    override lateinit var designListPresenter: EditTemplatesContract.DesignListPresenter
    override lateinit var designFilterListPresenter: EditTemplatesContract.DesignFilterListPresenter

    /**
     * The category passed to both list presenters: primaryCategoryId when given, otherwise the
     * product's own category.
     */
    private var categoryId = 0
    /**
     * True from a page request until a page arrives in updateTemplateRecyclerView, so scrolling in
     * the meantime does not launch a second request.
     */
    private var isLoadingPage = false
    /**
     * Set once the presenter reports the last page. It is reset by init and by any filter change,
     * since both start a new result list.
     */
    private var hasLoadedLastPage = false

    private val pagingListener = object : DesignActionListeners.PagingListener {
        override fun onPageComplete(templates: List<ProductTemplate>) {
            // Goes through updateTemplateRecyclerView, which also clears isLoadingPage.
            updateTemplateRecyclerView(templates)
        }

        override fun onLastPageLoaded() {
            hasLoadedLastPage = true
        }
    }

    private val filterSelectionListener = object : DesignActionListeners.FilterSelectionListener {
        override fun onFilterSelected(indicesToUpdate: List<Int>, selectedFilters: List<ProductTemplateGroupTag>) {
            // Only the filter chips whose state changed are redrawn.
            indicesToUpdate.forEach { binding.recyclerViewFilters.adapter?.notifyItemChanged(it) }
            hasLoadedLastPage = false
            // The filters are applied in a new coroutine, so the tap handler returns at once;
            // paging may resume for the filtered results.
            scope.launch { presenter.setTemplateFilters(selectedFilters) }
        }
    }

    init {
        // Filters are laid out in one horizontal row.
        binding.recyclerViewFilters.layoutManager =
            LinearLayoutManager(root.context, LinearLayoutManager.HORIZONTAL, false)
        // Retry asks the presenter for templates with forceUpdate set to true.
        binding.buttonRetry.setOnClickListener { scope.launch { presenter.getTemplates(true) } }
        binding.recyclerViewDesigns.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The paging check needs the designs list to use a LinearLayoutManager or a
                // subclass such as GridLayoutManager; otherwise it returns early and no page is
                // requested.
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val itemCount = recyclerView.adapter?.itemCount ?: return
                // Requests the next page once the last visible item is within PAGE_THRESHOLD of
                // the end; for example, with 20 items, position 17 or later triggers it.
                // isLoadingPage is set before the launch, so further scroll events do not queue
                // duplicates.
                if (!isLoadingPage && !hasLoadedLastPage && designListPresenter.canPage() &&
                    layoutManager.findLastVisibleItemPosition() >= itemCount - PAGE_THRESHOLD
                ) {
                    isLoadingPage = true
                    scope.launch { presenter.pageTemplates() }
                }
            }
        })
    }

    override fun init(
        orderItem: V2OrderItem,
        primaryCategoryId: Int?,
        templateType: String?,
        selectedTemplate: ProductTemplate?,
        selectedProduct: IProduct,
        categoryName: String?,
        forceUpdate: Boolean
    ) {
        // Detaches the presenter from an earlier init before a new one is made.
        if (::presenter.isInitialized) presenter.unsubscribe()
        categoryId = primaryCategoryId ?: selectedProduct.categoryId
        hasLoadedLastPage = false
        // A missing category name is passed on as an empty string.
        setTitle(root.context.getString(R.string.edit_template_design_title, root.context.getCategoryName(categoryName.orEmpty())))

        // The presenter gets pagingListener, which is how page results and the last-page signal
        // reach this sheet.
        presenter = DesignPresenter(orderItem, selectedProduct, primaryCategoryId, templateType, selectedTemplate, repository, pagingListener)
        presenter.subscribe(this)
        designListPresenter = DesignListPresenter(orderItem.getPhoto(selectedProduct), selectedTemplate, orderItem.isDesignerPrint, categoryId, repository, actionListener)
        designFilterListPresenter = DesignFilterListPresenter(repository, categoryId, templateType, selectedProduct.isProductFolded, filterSelectionListener)
        binding.recyclerViewFilters.adapter = DesignFilterAdapter(designFilterListPresenter)

        // Puts up the loading form of the design list first; setUpDesignSelector later swaps in a
        // new adapter and list presenter.
        setUpLoadingDesignSelector()
        // Templates and filters load in two separate coroutines, so neither waits for the other.
        scope.launch { presenter.getTemplates(forceUpdate) }
        scope.launch { presenter.getTemplateFilters() }
    }

    /**
     * isFolded is not read here. The filter presenter works out the valid tags, and the whole
     * filter row is redrawn when it calls back.
     */
    override fun updateFilterRecyclerView(isFolded: Boolean) {
        scope.launch {
            designFilterListPresenter.updateValidTags {
                binding.recyclerViewFilters.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun updateMainView(design: ProductTemplate?, previouslySelectedDesign: ProductTemplate?, forProduct: IProduct?) {
        actionListener.onDesignSelected(design, previouslySelectedDesign, forProduct)
    }

    /**
     * Ends the current page load whoever calls it. Nothing is posted when the current adapter is
     * not a SelectDesignAdapter.
     */
    override fun updateTemplateRecyclerView(templates: List<ProductTemplate>) {
        isLoadingPage = false
        (binding.recyclerViewDesigns.adapter as? SelectDesignAdapter)?.postUpdateToList(templates)
    }

    override fun hideDesignRecyclerView() {
        binding.recyclerViewDesigns.visibility = View.GONE
    }

    override fun showDesignRecyclerView() {
        binding.recyclerViewDesigns.visibility = View.VISIBLE
    }

    override fun hideFilterRecyclerView() {
        binding.recyclerViewFilters.visibility = View.GONE
    }

    override fun showFilterRecyclerView() {
        binding.recyclerViewFilters.visibility = View.VISIBLE
    }

    override fun setUpLoadingDesignSelector() {
        showDesignRecyclerView()
        binding.recyclerViewDesigns.adapter = SelectDesignAdapter(true, false, designListPresenter)
    }

    override fun hideNoDesignView() {
        binding.textViewNoDesigns.visibility = View.GONE
    }

    override fun showNoDesignView() {
        binding.textViewNoDesigns.visibility = View.VISIBLE
    }

    override fun showRetryLayout() {
        binding.layoutRetry.visibility = View.VISIBLE
    }

    override fun hideRetryLayout() {
        binding.layoutRetry.visibility = View.GONE
    }

    override fun hideHandle() {
        binding.imageViewHandle.visibility = View.GONE
    }

    override fun showHandle() {
        binding.imageViewHandle.visibility = View.VISIBLE
    }

    override fun setUpDesignSelector(
        photo: Photo?,
        selectedTemplate: ProductTemplate?,
        isDesignerPrint: Boolean,
        repository: TemplateRepository,
        product: IProduct
    ) {
        // Replaces the list presenter made in init with one built from the given photo and
        // template, keeping the categoryId set by init.
        val listPresenter = DesignListPresenter(photo, selectedTemplate, isDesignerPrint, categoryId, repository, actionListener)
        designListPresenter = listPresenter
        // The grid is used only while the sheet is fully expanded, matching onExpand and
        // onCollapse.
        listPresenter.setIsGridLayout(state == STATE_EXPANDED)
        binding.recyclerViewDesigns.adapter = SelectDesignAdapter(false, isDesignerPrint, listPresenter)
        // Selecting the product also hands the design to show on to the editor.
        listPresenter.setSelectedProduct(product, selectedTemplate)
        binding.recyclerViewDesigns.adapter?.notifyDataSetChanged()
        // If the list is empty or every current template is null, the no-designs message is shown;
        // this method never hides it again.
        if (designListPresenter.currentValidTemplates.none { it != null }) {
            showNoDesignView()
        }
    }

    override fun onExpand() {
        // The guard covers an expand that happens before init has made a list presenter.
        if (::designListPresenter.isInitialized) designListPresenter.setIsGridLayout(true)
        binding.recyclerViewDesigns.adapter?.notifyDataSetChanged()
    }

    override fun onCollapse() {
        if (::designListPresenter.isInitialized) designListPresenter.setIsGridLayout(false)
        binding.recyclerViewDesigns.adapter?.notifyDataSetChanged()
    }

    override fun onHalfExpand() {
        // The half-expanded state uses the same list form as the collapsed one.
        onCollapse()
    }

    companion object {
        /**
         * How close to the end, in items, the last visible item must come before the next page is
         * requested.
         */
        private const val PAGE_THRESHOLD = 3
    }
}
