/*
 * Shows one order item's photo in a thumbnail editor and lets the user pick a product within one
 * category, change the quantity, reset or rotate the crop, and then add to cart or finish editing.
 * onCreateView builds the presenters from the application-wide order and the fragment arguments.
 * If no usable presenter results, it shows an error, cancels through the callback and pops the
 * back stack. Otherwise the presenter drives the screen through the contract methods below, and
 * click listeners forward user actions back to it. The presenter is subscribed on create and on
 * resume; on pause the thumbnail is unbound and the presenter unsubscribed.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection.view

import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.ICategory
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.FragmentProductCategoryBinding
import com.zenvatia.printicularandroid.databinding.ViewThumbnailDisplayBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.extensions.getCategoryName
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.CreativeControllerFragmentCallbacks
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.screen.productcategoryselection.OnProductSelectedListener
import com.zenvatia.printicularandroid.screen.productcategoryselection.ProductCategorySelectionContract
import com.zenvatia.printicularandroid.screen.productcategoryselection.presenter.ListPresenter
import com.zenvatia.printicularandroid.screen.productcategoryselection.presenter.Presenter
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

/**
 * Acts as the contract's View, so the presenter decides which of the show and hide methods below
 * run and when.
 */
class ProductCategorySelectionFragment : Fragment(), ProductCategorySelectionContract.View {

    /**
     * All view fields below are assigned only in initView, which runs only once the presenter is
     * valid, so contract methods rely on that having happened.
     */
    private lateinit var binding : FragmentProductCategoryBinding
    private lateinit var titleTextView: TextView
    private lateinit var quantityTextView: TextView
    private lateinit var minusButton: ImageButton
    private lateinit var addButton: ImageButton
    private lateinit var saveButton: Button
    private lateinit var resetButton: TextView
    private lateinit var rotateButton: TextView
    private lateinit var productRecyclerView: RecyclerView
    private lateinit var recyclerTitleTextView: TextView
    private lateinit var presenter: ProductCategorySelectionContract.Presenter
    private lateinit var listPresenter: ProductCategorySelectionContract.ListPresenter
    /**
     * Assigned only in setUpThumbnailView; onPause, resetImage, rotateImage and saveThumbnail all
     * rely on that call having run first.
     */
    private lateinit var thumbnail: ThumbnailViewHolder
    private lateinit var thumbnailView: ViewThumbnailDisplayBinding
    private lateinit var progressBarLoading: ProgressBar
    /**
     * Stays null until setCallbacks runs; while null, onCancel and onProductAdded are silently
     * skipped.
     */
    private var callback: CreativeControllerFragmentCallbacks? = null
    /**
     * Assigned inside initPresenter only when the category is found, which is also the only case
     * where initView attaches the listeners that use it.
     */
    private lateinit var analyticsTracker: AnalyticsTracker
    private lateinit var layout: ConstraintLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentProductCategoryBinding.inflate(layoutInflater, container, false)
        initPresenter()
        // isPresenterValid also reports false when initPresenter left the presenter unassigned.
        if (!isPresenterValid()) {
            showErrorMessage(getString(R.string.error_issue_loading_product))

            // Remove the fragment from the backstack
            callback?.onCancel()
            activity?.supportFragmentManager?.popBackStack()
            // A view must still be returned even though the fragment is being popped, so the root
            // is returned without wiring any listeners.
            return binding.root
        }
        initView()
        // Subscribes here and again in onResume, so the presenter can push its first state as soon
        // as the views exist.
        presenter.subscribe(this)
        return binding.root
    }


    override fun onResume() {
        super.onResume()
        if (isPresenterValid()) {
            presenter.subscribe(this)
            // Re-pushes the presenter's current state so the screen is redrawn after returning
            // from the background.
            presenter.updateView()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isPresenterValid()) {
            // The thumbnail is unbound before unsubscribing so the holder releases its view while
            // the presenter is still attached.
            thumbnail.unbind()
            presenter.unsubscribe()
        }
    }

    override fun setCallbacks(callbacksCreativeController: CreativeControllerFragmentCallbacks) {
        this.callback = callbacksCreativeController
    }

    fun initView() {

        layout = binding.root
        titleTextView = binding.textViewTitle
        minusButton = binding.ibMinus
        addButton = binding.ibPlus
        quantityTextView = binding.tvQuantity
        resetButton = binding.btnReset
        rotateButton = binding.btnRotate
        recyclerTitleTextView = binding.textViewProductSelectionTitle
        productRecyclerView = binding.recyclerViewProductSelection
        saveButton = binding.buttonPositive
        thumbnailView = binding.includeThumbnailDisplay
        progressBarLoading = binding.progressBar

        minusButton.setOnClickListener {
            presenter.decrementQuantity()
        }

        addButton.setOnClickListener {
            presenter.incrementQuantity()
        }

        resetButton.setOnClickListener {
            analyticsTracker.logEvent(
                AnalyticsInterface.Category.USER_INTERACTION,
                AnalyticsInterface.SubCategory.EDIT,
                "tap_reset_button",
                null,
                null
            )
            resetImage()
        }

        rotateButton.setOnClickListener {
            analyticsTracker.logEvent(
                AnalyticsInterface.Category.USER_INTERACTION,
                AnalyticsInterface.SubCategory.EDIT,
                "tap_rotate_button",
                null,
                null
            )
            rotateImage()
        }

        saveButton.setOnClickListener {
            // Only the analytics event depends on edit mode; both branches end in the same
            // addToCart call, which leaves the choice between adding and finishing to the
            // presenter.
            if (presenter.isEditing()) {
                analyticsTracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "tap_done_button",
                    null,
                    null
                )
            } else {
                analyticsTracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.CART,
                    "tap_add_to_cart_button",
                    null,
                    null
                )
            }
            presenter.addToCart()
        }
    }

    /**
     * Parse all passed information and initialise and associated arguments required for creative controller
     */
    fun initPresenter() {
        val printicularOrder =  PrinticularApplication.getPrinticularOrder()
        printicularOrder?.let {
            // Bundle.getInt returns 0 for a missing key and is never null, so this return happens
            // only when arguments itself is null; since let is inline, the return leaves
            // initPresenter.
            val orderItemPosition = arguments?.getInt(ORDER_ITEM_POSITION) ?: return
            val productCategoryId = arguments?.getInt(PRODUCT_CATEGORY_ID) ?: return
            // The -1 fallback applies only when arguments is null; getOrNull then yields a null
            // line item.
            val lineItemPosition = arguments?.getInt(LINE_ITEM_POSITION) ?: -1
            val productId: String? = arguments?.getString(PRODUCT_ID)

            // orderItemPosition must be a valid index into v2OrderItems, or this lookup throws.
            val orderItem: V2OrderItem = printicularOrder.v2OrderItems[orderItemPosition]

            var productCategory: ICategory? = null
            // Every product is checked and the last matching category wins; the id is compared as
            // a string, so category id 12 matches "12".
            it.printService.products?.forEach { product ->
                val category = product.category
                if (category?.id == productCategoryId.toString()){
                    productCategory = category
                }
            }
            if(productCategory != null) {
                analyticsTracker = (requireContext().applicationContext as PrinticularApplication).analyticsTracker
                val country = requireContext().getCurrentCountry()
                val lineItem: V2LineItem? = orderItem.lineItems.getOrNull(lineItemPosition)
                // The !! is needed because productCategory is a var captured by the forEach
                // lambda, so Kotlin cannot smart-cast it.
                presenter = Presenter(orderItem,
                    lineItem,
                    analyticsTracker,
                    productCategory!!,
                    productId,
                    FirebaseSettings.enableDesignerPrintProductSetting(requireContext()),
                    PrintServiceUtils.getProducts(requireContext(), it)
                )

                // The list presenter shares the product list that the main presenter holds, so
                // both use the same positions.
                listPresenter = ListPresenter(presenter.getProducts(),
                    country,
                    it.printService,
                    FirebaseSettings.enablePriceDisplay(requireContext()),
                    object: OnProductSelectedListener {
                        // Updates the selection, redraws every row to move the highlight, then
                        // scrolls to the chosen item; indexOf gives -1 when the product is not in
                        // the presenter's list.
                        override fun onProductSelected(product: IProduct) {
                            onProductChange(product)
                            productRecyclerView.adapter?.notifyDataSetChanged()
                            val position = presenter.getProducts().indexOf(product)
                            productRecyclerView.smoothScrollToPosition(position)
                        }
                    }
                )
            }
        }
    }


    /**
     * A new holder is created on every call, replacing any earlier one; the loading bar stays
     * visible until the holder invokes the completion lambda.
     */
    override fun setUpThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct) {
        //Try set up thumbnail view holder again.
        progressBarLoading.visibility = View.VISIBLE
        thumbnail = ThumbnailViewHolder(thumbnailView)
        thumbnail.setUpView(
            thumbnailViewSettings,
            orderItem,
            product,
            orderItem.getPhoto(thumbnailViewSettings.product)
        ) {
            progressBarLoading.visibility = View.GONE
        }
    }

    override fun updateQuantityTextView(quantity: Int) {
        quantityTextView.text = quantity.toString()
    }

    override fun setUpProductSelector() {
        // The adapter is created only once, so later calls keep the existing adapter and its
        // state.
        if (productRecyclerView.adapter == null) {
            // For initialisation
            val productRecyclerAdapter = ProductAdapter(listPresenter)
            productRecyclerView.adapter = productRecyclerAdapter
        }
    }

    override fun showProductCategoryInformation(productCategory: ICategory) {
        // A null display name is passed on as an empty string rather than skipping the title.
        val displayTitle = titleTextView.context.getCategoryName(productCategory.displayName ?: "")
        titleTextView.text = displayTitle
        recyclerTitleTextView.text = getString(R.string.product_selection_title, displayTitle)
        saveButton.text = getString(R.string.btn_add_to_cart)
    }

    override fun showCropInformation() {
        titleTextView.text = getString(R.string.title_activity_crop)
        // In crop mode the recycler title is cleared, and the button reads Done instead of Add to
        // cart.
        recyclerTitleTextView.text = ""
        saveButton.text = getString(R.string.btn_done)
    }

    override fun onProductChange(product: IProduct) {
        presenter.setSelectedProduct(product)
        presenter.updateView()
    }

    /**
     * Captures the current pan, zoom and rotation of the photo so the presenter can store them on
     * the line item.
     */
    override fun saveThumbnail(lineItem: V2LineItem){
        //get current template view region information
        val matrix: FloatArray = thumbnail.getImageViewMatrix()
        //Get current drawable information
        val viewSize: ViewSize = thumbnail.getPhotoViewSize()

        // Only a fully measured view with a loaded drawable is saved; if any size is zero, nothing
        // happens and the line item's images are left unchanged.
        if (viewSize.viewWidth > 0 && viewSize.viewHeight > 0 && viewSize.drawableWidth > 0 && viewSize.drawableHeight > 0) {
            val templateRegionInformation = getTemplateRegionInformation(matrix, viewSize)

            //Clear order/line item images to if any changes have been made
            presenter.clearLineItemImages(lineItem)
            // Runs after clearLineItemImages, so the stored images are cleared before the new
            // region configuration is applied.
            presenter.updateRegionConfiguration(templateRegionInformation, lineItem)
        }
    }

    override fun finishView(orderItem: V2OrderItem, product: IProduct, isAdded: Boolean) {
        // Passes the result to the hosting controller; isAdded comes from the presenter.
        callback?.onProductAdded(orderItem, product,isAdded);
    }

    /**
     * Shows the product list together with its title, so both always change visibility as a pair.
     */
    override fun showProductSelector() {
        with(productRecyclerView) {
            visibility = View.VISIBLE
        }
        with(recyclerTitleTextView) {
            visibility = View.VISIBLE
        }
    }

    override fun hideProductSelector() {
        with(productRecyclerView) {
            visibility = View.GONE
        }
        with(recyclerTitleTextView) {
            visibility = View.GONE
        }
    }

    /**
     * Shows the minus button, the quantity text and the plus button together.
     */
    override fun showQuantityControls() {
        with(minusButton) {
            visibility = View.VISIBLE
        }
        with(quantityTextView) {
            visibility = View.VISIBLE
        }
        with(addButton) {
            visibility = View.VISIBLE
        }
    }

    override fun hideQuantityControls() {
        with(minusButton) {
            visibility = View.GONE
        }
        with(quantityTextView) {
            visibility = View.GONE
        }
        with(addButton) {
            visibility = View.GONE
        }
    }

    override fun showCroppingControls() {
        with(resetButton) {
            visibility = View.VISIBLE
        }
        with(rotateButton) {
            visibility = View.VISIBLE
        }
    }

    override fun hideCroppingControls() {
        // INVISIBLE, unlike the GONE used by the other hide methods, keeps the space these buttons
        // take so the layout does not shift.
        with(resetButton) {
            visibility = View.INVISIBLE
        }
        with(rotateButton) {
            visibility = View.INVISIBLE
        }
    }

    private fun resetImage() {
        thumbnail.resetImage()
    }

    private fun rotateImage() {
        thumbnail.rotateRight()
    }

    private fun isPresenterValid() : Boolean {
        // The && short-circuits, so the presenter is never read while the lateinit is still
        // unassigned.
        return ::presenter.isInitialized && presenter.isSelectedProductInitialised()
    }

    private fun showErrorMessage(message: String) {
        // Uses the activity's content view as the snackbar anchor; both context and activity can
        // be null after detach.
        ErrorUtils.displaySnackBar(context, activity?.findViewById(android.R.id.content), message)
    }

    /**
     * Reads the nine values in the order used by Matrix.getValues; for example, a photo scaled 2x
     * and moved by (10, 20) gives scaleX 2, xAnchor 10 and yAnchor 20, together with the view and
     * drawable sizes.
     */
    private fun getTemplateRegionInformation(matrix: FloatArray, viewSize: ViewSize): TemplateRegionInformation {
        return TemplateRegionInformation(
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
        )
    }

    companion object {
        /**
         * lineItemPosition and productId are passed through as given; a null productId is stored
         * with putString and read back as null by initPresenter.
         */
        fun newInstance(orderItemPosition: Int, lineItemPosition: Int, productCategoryId: Int, productId: String?) : ProductCategorySelectionFragment{
            val fragment = ProductCategorySelectionFragment()
            val args = Bundle()

            args.putInt(ORDER_ITEM_POSITION, orderItemPosition)
            args.putInt(LINE_ITEM_POSITION, lineItemPosition)
            args.putInt(PRODUCT_CATEGORY_ID, productCategoryId)
            args.putString(PRODUCT_ID, productId)
            fragment.arguments = args
            return fragment
        }

        /**
         * These bundle keys are shared between newInstance and initPresenter, so the two must
         * always use the same constants.
         */
        private const val ORDER_ITEM_POSITION = "order_item_position"
        private const val LINE_ITEM_POSITION = "line_item_position"
        private const val PRODUCT_CATEGORY_ID= "product_category_id"
        private const val PRODUCT_ID = "product_id"

    }
}
