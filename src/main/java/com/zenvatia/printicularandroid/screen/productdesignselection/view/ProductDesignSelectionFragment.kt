/*
 * Runs the creative controller's design step for one order item: a product strip, a paged design
 * strip, a thumbnail of the photo to crop, and quantity and add-to-cart controls. onCreateView
 * builds the Presenter from the fragment arguments and the global order. It then subscribes this
 * view and asks the presenter to create the views. The other methods implement the contract's View
 * for the presenter to call. Designs load in the view's lifecycle scope, and later pages come
 * through DesignScrollListener and PaginationListener, which page the DesignListPresenter.
 * saveThumbnail copies the thumbnail's matrix and sizes into the line item and writes a JPEG
 * preview, and finishView passes the result to the creative controller callback.
 */
package com.zenvatia.printicularandroid.screen.productdesignselection.view

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.databinding.FragmentProductDesignBinding
import com.zenvatia.printicularandroid.extensions.getCategoryName
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosesize.CreativeControllerFragmentCallbacks
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.screen.productcategoryselection.OnProductSelectedListener
import com.zenvatia.printicularandroid.screen.productcategoryselection.presenter.ListPresenter
import com.zenvatia.printicularandroid.screen.productcategoryselection.view.ProductAdapter
import com.zenvatia.printicularandroid.screen.productdesignselection.ProductDesignSelectionContract
import com.zenvatia.printicularandroid.screen.productdesignselection.presenter.DesignListPresenter
import com.zenvatia.printicularandroid.screen.productdesignselection.presenter.Presenter
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

/**
 * The creative controller's design step: a product of the category, a design for it from the
 * backend's templates (paged as the list scrolls), the quantity and the crop of the photo.
 */
class ProductDesignSelectionFragment : Fragment(), ProductDesignSelectionContract.View {

    private lateinit var binding: FragmentProductDesignBinding
    lateinit var presenter: ProductDesignSelectionContract.Presenter
    lateinit var designRecyclerView: RecyclerView
    /**
     * Survives view recreation, so its paging state carries over to the new RecyclerView in
     * setPagingListener.
     */
    lateinit var scrollListener: DesignScrollListener
    /**
     * Null until setUpDesignSelector has built it. Until then, paging and design updates do
     * nothing.
     */
    private var designListPresenter: DesignListPresenter? = null
    private lateinit var repository: TemplateRepository
    private lateinit var productCategory: ICategory
    /**
     * Null until setUpThumbnailView runs. Crop buttons, saving and the view size fall back to
     * no-ops or zeros before that.
     */
    private var thumbnail: ThumbnailViewHolder? = null
    private var callback: CreativeControllerFragmentCallbacks? = null
    /**
     * Zero when the order has no print service or its id is not a number.
     */
    private var printServiceId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProductDesignBinding.inflate(inflater, container, false)
        designRecyclerView = binding.recyclerViewDesigns
        // Layout managers are set before any adapter is attached. DesignScrollListener needs a
        // LinearLayoutManager to work.
        designRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.recyclerViewProductSelection.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

        // On failure the step is cancelled and popped. onCreateView still has to return a view, so
        // it returns the root with no listeners and no presenter subscription.
        if (!initPresenter()) {
            callback?.onCancel()
            parentFragmentManager.popBackStack()
            return binding.root
        }

        // The click listeners are wired only after the presenter exists, because they reach the
        // lateinit presenter.
        binding.ibMinus.setOnClickListener { presenter.decrementQuantity() }
        binding.ibPlus.setOnClickListener { presenter.incrementQuantity() }
        binding.btnReset.setOnClickListener { thumbnail?.resetImage() }
        binding.btnRotate.setOnClickListener { thumbnail?.rotateRight() }
        binding.buttonRetry.setOnClickListener { loadDesigns() }
        binding.buttonPositive.setOnClickListener { presenter.addToCart() }

        // The view is subscribed before createViews and the first design load, so the presenter
        // has a view to update.
        presenter.subscribe(this)
        presenter.createViews()
        loadDesigns()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        thumbnail?.unbind()
        // presenter stays unassigned when initPresenter returns early, for example with no
        // arguments. Touching it unchecked would throw.
        if (::presenter.isInitialized) presenter.unsubscribe()
    }

    /**
     * Builds the presenter from the arguments; false when the order item or the category is not
     * there.
     */
    private fun initPresenter(): Boolean {
        val order = PrinticularApplication.getPrinticularOrder()
        val arguments = arguments ?: return false
        // An out-of-range position gives null, which fails the setup.
        val orderItem = order.v2OrderItems.getOrNull(arguments.getInt(ORDER_ITEM_POSITION)) ?: return false
        // The category id arrives as an Int but is compared with the SDK's string ids, so 12 is
        // matched as "12".
        val categoryId = arguments.getInt(PRODUCT_CATEGORY_ID).toString()
        // The category object is taken from the first product of the print service that belongs to
        // it. A category with no products fails the setup.
        productCategory = order.printService?.products?.firstOrNull { it.category?.id == categoryId }?.category
            ?: return false
        val activity = requireActivity() as BaseActivityKotlin
        val tracker = activity.tracker
        printServiceId = order.printService?.id?.toIntOrNull() ?: 0
        repository = TemplateRepository(order, activity.getSdk())
        presenter = Presenter(
            tracker,
            printServiceId,
            orderItem,
            orderItem.lineItems.getOrNull(arguments.getInt(LINE_ITEM_POSITION)),
            arguments.getString(PRODUCT_ID),
            productCategory,
            repository,
            tracker,
            FirebaseSettings.enableDesignerPrintProductSetting(requireContext()),
            PrintServiceUtils.getProducts(requireContext(), order)
        )
        // Setup counts as failed when the presenter could not settle on a starting product.
        return presenter.isSelectedProductInitialised()
    }

    private fun loadDesigns() {
        // Launched in the view's lifecycle scope, so the load is cancelled with the view. The
        // retry button reruns it.
        viewLifecycleOwner.lifecycleScope.launch { presenter.getDesigns() }
    }

    override fun setTitle(title: String) {
        binding.textViewTitle.text = requireContext().getCategoryName(title)
    }

    override fun cancel() {
        callback?.onCancel()
        parentFragmentManager.popBackStack()
    }

    override fun getThumbnailViewSize(): ViewSize {
        // All zeros until a thumbnail exists. saveThumbnail's size check skips the region in that
        // case.
        return thumbnail?.getPhotoViewSize() ?: ViewSize(0, 0, 0, 0)
    }

    override fun setUpThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct?) {
        // A null product leaves the current thumbnail in place.
        product ?: return
        // The progress bar stays visible until the holder's completion callback hides it.
        binding.progressBar.visibility = View.VISIBLE
        // The previous holder is unbound before a new one takes over the same included layout.
        thumbnail?.unbind()
        thumbnail = ThumbnailViewHolder(binding.includeThumbnailDisplay).apply {
            setUpView(thumbnailViewSettings, orderItem, product, orderItem.getPhoto(thumbnailViewSettings.product)) {
                binding.progressBar.visibility = View.GONE
            }
        }
    }

    override fun setCallbacks(callbacksCreativeController: CreativeControllerFragmentCallbacks?) {
        callback = callbacksCreativeController
    }

    override fun setUpLoadingDesignSelector() {
        // With no design list presenter yet, the adapter is set to null and the list is cleared.
        // true is the first argument here, where setUpDesignSelector passes false.
        designRecyclerView.adapter = designListPresenter?.let { DesignAdapter(true, presenter.isDesignerPrint(), it) }
    }

    override fun setProductAdapterTitle(categoryName: String) {
        binding.textViewProductSelectionTitle.text =
            getString(R.string.product_selection_title, requireContext().getCategoryName(categoryName))
    }

    override fun setUpProductSelector() {
        val order = PrinticularApplication.getPrinticularOrder()
        binding.recyclerViewProductSelection.adapter = ProductAdapter(
            ListPresenter(
                presenter.getProducts().orEmpty().filterNotNull(),
                requireContext().getCurrentCountry(),
                order.printService,
                FirebaseSettings.enablePriceDisplay(requireContext()),
                object : OnProductSelectedListener {
                    override fun onProductSelected(product: IProduct) {
                        onProductChange(product)
                        // Rebinds every row so the selection highlight moves to the clicked
                        // product.
                        binding.recyclerViewProductSelection.adapter?.notifyDataSetChanged()
                    }
                }
            )
        )
    }

    override fun updateDesignView(product: IProduct?) {
        product ?: return
        // Passes the product together with the currently chosen design, then redraws the whole
        // strip.
        designListPresenter?.setSelectedProduct(product, presenter.getSelectedDesign())
        designRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun setUpDesignSelector(photo: Photo?, isDesignerPrint: Boolean, templates: List<ProductTemplate>, selectedProduct: IProduct?) {
        val listPresenter = DesignListPresenter(
            printServiceId,
            photo,
            isDesignerPrint,
            presenter.getCategoryId(),
            templates,
            repository,
            DesignActionHandler(this)
        )
        // The selection is set before the adapter is attached, so the first bind already shows it.
        selectedProduct?.let { listPresenter.setSelectedProduct(it, presenter.getSelectedDesign()) }
        designListPresenter = listPresenter
        designRecyclerView.adapter = DesignAdapter(false, isDesignerPrint, listPresenter)
        // With no design chosen yet the first one on offer is taken.
        if (presenter.getSelectedDesign() == null) {
            // onDesignChange stores the design in the presenter and refreshes its views.
            listPresenter.getSelectedDesign()?.let { onDesignChange(it, presenter.getSelectedProduct()) }
        }
    }

    override fun showDesignTitle() {
        binding.textViewDesignTitle.visibility = View.VISIBLE
    }

    override fun hideDesignTitle() {
        binding.textViewDesignTitle.visibility = View.GONE
    }

    override fun showProductSelector() {
        binding.recyclerViewProductSelection.visibility = View.VISIBLE
        binding.textViewProductSelectionTitle.visibility = View.VISIBLE
    }

    override fun hideProductSelector() {
        binding.recyclerViewProductSelection.visibility = View.GONE
        binding.textViewProductSelectionTitle.visibility = View.GONE
    }

    override fun showDesignRecyclerView() {
        designRecyclerView.visibility = View.VISIBLE
        // Showing the list also shows its title, but hiding the list leaves the title to
        // hideDesignTitle.
        showDesignTitle()
    }

    override fun hideDesignRecyclerView() {
        designRecyclerView.visibility = View.GONE
    }

    override fun showRetryDesignView() {
        binding.layoutRetry.visibility = View.VISIBLE
    }

    override fun hideRetryDesignView() {
        binding.layoutRetry.visibility = View.GONE
    }

    override fun showQuantityControls() {
        binding.ibMinus.visibility = View.VISIBLE
        binding.tvQuantity.visibility = View.VISIBLE
        binding.ibPlus.visibility = View.VISIBLE
    }

    override fun hideQuantityControls() {
        binding.ibMinus.visibility = View.GONE
        binding.tvQuantity.visibility = View.GONE
        binding.ibPlus.visibility = View.GONE
    }

    override fun showCroppingControls() {
        binding.btnReset.visibility = View.VISIBLE
        binding.btnRotate.visibility = View.VISIBLE
    }

    override fun hideCroppingControls() {
        // INVISIBLE keeps the buttons' space in the layout, unlike the GONE the other controls
        // use.
        binding.btnReset.visibility = View.INVISIBLE
        binding.btnRotate.visibility = View.INVISIBLE
    }

    override fun showNoDesignsView() {
        binding.textViewNoDesigns.visibility = View.VISIBLE
    }

    override fun hideNoDesignsView() {
        binding.textViewNoDesigns.visibility = View.GONE
    }

    override fun updateSaveButtonText() {
        // Editing an existing line item shows "done", otherwise "add to cart".
        binding.buttonPositive.text = getString(if (presenter.isEditing()) R.string.btn_done else R.string.btn_add_to_cart)
    }

    override fun onProductChange(selectedProduct: IProduct?) {
        // A null product is ignored.
        selectedProduct ?: return
        presenter.setSelectedProduct(selectedProduct)
    }

    override fun onDesignChange(selectedTemplate: ProductTemplate?, selectedProduct: IProduct) {
        // The design is stored before updateViews, so the refresh sees the new design.
        presenter.setSelectedDesign(selectedTemplate)
        presenter.updateViews()
    }

    override fun setPagingListener() {
        // The listener, with its paging state, is kept and moved to the view's current RecyclerView.
        if (::scrollListener.isInitialized) {
            // Removing first keeps the listener from being registered twice on the same
            // RecyclerView.
            designRecyclerView.removeOnScrollListener(scrollListener)
            designRecyclerView.addOnScrollListener(scrollListener)
            return
        }
        scrollListener = DesignScrollListener(PaginationListener {
            viewLifecycleOwner.lifecycleScope.launch {
                // Pages only when the design list presenter exists and reports that it can page.
                // The load runs in the view's lifecycle scope.
                designListPresenter?.takeIf { it.canPage() }?.getDesignsPaged()
            }
        })
        designRecyclerView.addOnScrollListener(scrollListener)
    }

    override fun finishView(orderItem: V2OrderItem, selectedProduct: IProduct?, isAdded: Boolean) {
        callback?.onProductAdded(orderItem, selectedProduct, isAdded)
    }

    /**
     * Keeps the design, crop and region of the thumbnail in the line item, then a picture of it as
     * the line item's preview.
     */
    override fun saveThumbnail(lineItem: V2LineItem) {
        // Nothing is saved before a thumbnail has been set up.
        val thumbnail = thumbnail ?: return
        val matrix = thumbnail.getImageViewMatrix()
        val viewSize = thumbnail.getPhotoViewSize()
        // The line item's old images are cleared before the template and crop are assigned again.
        presenter.clearLineItemImages(lineItem)
        presenter.assignTemplateToLineItem(
            lineItem,
            matrix,
            viewSize.drawableWidth,
            viewSize.drawableHeight,
            viewSize.viewWidth,
            viewSize.viewHeight
        )
        // Every size must be positive, so a thumbnail that has not been laid out yet (all zeros)
        // stores no region.
        if (viewSize.viewWidth > 0 && viewSize.viewHeight > 0 && viewSize.drawableWidth > 0 && viewSize.drawableHeight > 0) {
            // The nine matrix values (translation, scale, skew, perspective) are copied with the
            // view and drawable sizes, so the crop can be rebuilt later.
            presenter.updateRegionConfiguration(
                TemplateRegionInformation(
                    xAnchor = matrix[Matrix.MTRANS_X],
                    yAnchor = matrix[Matrix.MTRANS_Y],
                    scaleX = matrix[Matrix.MSCALE_X],
                    scaleY = matrix[Matrix.MSCALE_Y],
                    skewX = matrix[Matrix.MSKEW_X],
                    skewY = matrix[Matrix.MSKEW_Y],
                    perspective0 = matrix[Matrix.MPERSP_0],
                    perspective1 = matrix[Matrix.MPERSP_1],
                    perspective2 = matrix[Matrix.MPERSP_2],
                    viewWidth = viewSize.viewWidth,
                    viewHeight = viewSize.viewHeight,
                    drawableWidth = viewSize.drawableWidth,
                    drawableHeight = viewSize.drawableHeight
                ),
                lineItem
            )
        }
        val bitmap = thumbnail.getPhotoBitmap()
        // The file name is keyed by line item id, so saving the same line item again overwrites
        // its preview in the cache directory.
        val preview = File(requireContext().cacheDir, "preview_${lineItem.id}.jpg")
        FileOutputStream(preview).use { bitmap.compress(Bitmap.CompressFormat.JPEG, PREVIEW_QUALITY, it) }
        // The preview's pixel size is taken from the bitmap that was written.
        presenter.generatePreviewPhoto(preview, bitmap.width, bitmap.height)
    }

    override fun updateQuantityTextView(value: Int) {
        binding.tvQuantity.text = value.toString()
    }

    /**
     * Asks for the next page of designs when the list is scrolled near its end, once at a time and
     * not after the last page.
     */
    class PaginationListener(private val onLoadMore: () -> Unit) {
        /**
         * Set to true in onEndReached and only cleared through setLoading(false). Until then, no
         * further page is asked for.
         */
        private var isLoading = false
        private var hasLoadedLastPage = false

        fun setLoading(loading: Boolean) {
            isLoading = loading
        }

        fun setHasLoadedLastPage(hasLoadedLastPage: Boolean) {
            this.hasLoadedLastPage = hasLoadedLastPage
        }

        /**
         * Scrolling fires many times near the end. The two flags let through only one request
         * while a page loads, and none after the last page.
         */
        fun onEndReached() {
            if (!isLoading && !hasLoadedLastPage) {
                isLoading = true
                onLoadMore()
            }
        }
    }

    /**
     * Fires when the last visible position is within PAGE_THRESHOLD of the end. With 20 items,
     * that is from position 17 on. With no LinearLayoutManager or no adapter it does nothing.
     */
    class DesignScrollListener(val paginationListener: PaginationListener) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val itemCount = recyclerView.adapter?.itemCount ?: return
            if (layoutManager.findLastVisibleItemPosition() >= itemCount - PAGE_THRESHOLD) {
                paginationListener.onEndReached()
            }
        }
    }

    companion object {
        /**
         * How many items from the end the next page is requested.
         */
        private const val PAGE_THRESHOLD = 3
        /**
         * JPEG quality for the preview, on the 0 to 100 scale of Bitmap.compress.
         */
        private const val PREVIEW_QUALITY = 90
        private const val ORDER_ITEM_POSITION = "order_item_position"
        private const val LINE_ITEM_POSITION = "line_item_position"
        private const val PRODUCT_CATEGORY_ID = "product_category_id"
        private const val PRODUCT_ID = "product_id"

        /**
         * lineItemPosition is -1 for a new line item; productId (may be null) is the product to
         * start with.
         */
        fun newInstance(orderItemPosition: Int, lineItemPosition: Int, productCategoryId: Int, productId: String?): ProductDesignSelectionFragment {
            return ProductDesignSelectionFragment().apply {
                // The values go in the arguments Bundle, which initPresenter reads back with the
                // same keys.
                arguments = Bundle().apply {
                    putInt(ORDER_ITEM_POSITION, orderItemPosition)
                    putInt(LINE_ITEM_POSITION, lineItemPosition)
                    putInt(PRODUCT_CATEGORY_ID, productCategoryId)
                    putString(PRODUCT_ID, productId)
                }
            }
        }
    }
}
