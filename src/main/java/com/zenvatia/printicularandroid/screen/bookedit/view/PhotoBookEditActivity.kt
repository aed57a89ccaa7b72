/*
 * The editor for one photo book line item of the shared order. onCreate finds the order item and
 * line item from the two intent indices, builds the presenter and subscribes itself as its view;
 * from then on the presenter drives the screen through this class's view methods (page list setup,
 * bottom sheets, page refresh, rendering before checkout). Page taps and drag drops travel from
 * the adapter's lambdas to presenter.onPageClicked and onPageMoved. The edit-image sheet, the
 * product sheet and the photo picker report back through the listener interfaces this class
 * implements, and each path ends in presenter.changeProduct or updateViews to redraw the pages.
 */
package com.zenvatia.printicularandroid.screen.bookedit.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.databinding.ActivityPhotoBookEditBinding
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract
import com.zenvatia.printicularandroid.screen.bookedit.presenter.PhotoBookEditPresenter
import com.zenvatia.printicularandroid.screen.bookedit.presenter.PhotoBookPageListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditImageBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.SelectProductBottomSheetViewHolder
import com.zenvatia.printicularandroid.ui.photopicker.view.PhotoPickerBottomSheet
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import kotlinx.coroutines.launch

/**
 * The photo book editor: every page of the book in order (with the product's fixed pages), a
 * tap on a page edits its photo, a drag moves it, the size can be changed and, for books with a
 * custom cover, a cover design chosen. Add to cart keeps the pages in the line item.
 */
class PhotoBookEditActivity : BaseActivityKotlin(), PhotoBookEditContract.View,
    DesignActionListeners.ProductActionListener, DesignActionListeners.ImageRegionConfigurationListener,
    BaseBottomSheetActionListener {

    /**
     * Assigned in onCreate only after the isAppReady check passes.
     */
    private lateinit var binding: ActivityPhotoBookEditBinding
    /**
     * Stays unassigned when onCreate returns early (app not ready, or the indices do not resolve),
     * which is why onDestroy checks isInitialized.
     */
    lateinit var presenter: PhotoBookEditContract.Presenter
    private lateinit var editImageBottomSheet: EditImageBottomSheet
    private lateinit var productBottomSheet: SelectProductBottomSheetViewHolder
    /**
     * Positions in sPrinticularOrder.v2OrderItems and in that item's lineItems, read from the
     * intent with 0 as default; they are passed on to the template editor and to the background
     * render.
     */
    private var orderItemIndex = 0
    private var lineItemIndex = 0

    private val photoPickerViewModel: PhotoDataSourceViewModel by viewModels()
    /**
     * Compose state read by PhotoPickerBottomSheet: setting it true shows the picker, and apply
     * sets it false to close the picker before the chosen photo is used.
     */
    private val showPhotoPicker = mutableStateOf(false)
    /**
     * Guards the one-time initialize call in pickReplacementPhoto, so later replacements reuse the
     * sources already loaded.
     */
    private var isPhotoPickerInitialised = false
    /**
     * Created with activityResultRegistry and added to the lifecycle in onCreate, then handed to
     * each picker composition.
     */
    private lateinit var googlePhotosLoginObserver: GooglePhotosLoginObserver

    override fun getAnalyticsName(): String = "PhotoBookEdit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the app not ready, no layout is set and presenter stays unassigned.
        if (!isAppReady) return

        binding = ActivityPhotoBookEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        googlePhotosLoginObserver = GooglePhotosLoginObserver(activityResultRegistry)
        lifecycle.addObserver(googlePhotosLoginObserver)

        // getOrNull turns a missing or out-of-range index into null, so an order with no item at
        // position 0 finishes the screen instead of throwing.
        val order = sPrinticularOrder
        orderItemIndex = intent.getIntExtra(EXTRA_ORDER_ITEM_INDEX, 0)
        lineItemIndex = intent.getIntExtra(EXTRA_LINE_ITEM_INDEX, 0)
        val orderItem = order.v2OrderItems.getOrNull(orderItemIndex)
        val lineItem = orderItem?.lineItems?.getOrNull(lineItemIndex)
        val product = lineItem?.product
        if (orderItem == null || lineItem == null || product == null) {
            finish()
            return
        }

        // The presenter owns the order item and line item objects themselves, so edits it makes
        // show up in the shared order.
        presenter = PhotoBookEditPresenter(
            getSdk(),
            order.client,
            orderItem,
            lineItem,
            product,
            CategoryListItem.getCategoryListItem(product.categoryId.toString()),
            order.printService,
            TemplateRepository(order, getSdk()),
            tracker
        )
        // Subscribed before initViews and getTemplates run, so any view call the presenter makes
        // from them reaches this activity.
        presenter.subscribe(this)

        // Only the layout manager is set here; initRecyclerView, called by the presenter, supplies
        // the adapter.
        binding.recyclerViewPages.layoutManager = LinearLayoutManager(this)
        editImageBottomSheet = EditImageBottomSheet(binding.sheetEditImage, this, this)
        productBottomSheet = SelectProductBottomSheetViewHolder(product.category, binding.sheetProducts, this, this)
        // One button both opens and closes the size sheet, depending on whether it is showing.
        binding.buttonSize.setOnClickListener {
            if (productBottomSheet.isShowing) hideProductBottomSheet() else showProductBottomSheet()
        }
        // Opens the template editor for this same line item and product; onRestart reapplies the
        // product when the user comes back.
        binding.buttonCover.setOnClickListener {
            startActivity(
                EditTemplateActivity.getIntent(this, orderItemIndex, lineItemIndex, product.categoryId.toString(), product.id, null)
            )
        }
        // addToCart is a suspend call, so it runs in lifecycleScope and is cancelled if the
        // activity is destroyed first.
        binding.buttonAddToCart.setOnClickListener {
            lifecycleScope.launch { presenter.addToCart() }
        }
        presenter.initViews()
        // The cover button's visibility is set only after the templates have loaded; until then it
        // keeps its layout visibility.
        lifecycleScope.launch {
            presenter.getTemplates()
            binding.buttonCover.visibility = if (presenter.hasValidTemplates()) View.VISIBLE else View.GONE
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The cover may have been designed in the template editor meanwhile.
        presenter.changeProduct(presenter.selectedProduct)
    }

    override fun onDestroy() {
        // Skipped when onCreate returned before the presenter was created.
        if (::presenter.isInitialized) presenter.unsubscribe()
        super.onDestroy()
    }

    override fun showEditImageBottomSheet(
        orderItem: V2OrderItem,
        selectedProduct: IProduct,
        photo: Photo,
        regionConfiguration: ImageRegionConfiguration,
        isDisplayTypeFitCenter: Boolean,
        frameType: FrameType?
    ) {
        // Closing the size sheet first keeps just one sheet open at a time.
        hideProductBottomSheet()
        // Photo replacement is always offered here; white space follows whether the page shows its
        // photo fit-centre.
        editImageBottomSheet.init(
            orderItem,
            selectedProduct,
            photo,
            regionConfiguration,
            tracker,
            whiteSpaceEnabled = isDisplayTypeFitCenter,
            replacePhotoEnabled = true,
            onReplacePhotoClicked = { pickReplacementPhoto(photo) },
            frameType = frameType
        )
        // Opened half expanded so the page behind it stays partly visible.
        editImageBottomSheet.halfExpandBottomSheet()
    }

    /**
     * The photo picker for one photo; the picked photo takes the old one's page.
     */
    private fun pickReplacementPhoto(oldPhoto: Photo) {
        // The picker's sources are read only when it is first needed.
        if (!isPhotoPickerInitialised) {
            // Runs once per activity; isPhotoPickerInitialised turns true right after.
            photoPickerViewModel.initialize(this, getSdk(), false)
            photoPickerViewModel.setTracker(tracker)
            isPhotoPickerInitialised = true
        }
        // A limit of one and a cleared selection mean that, in onApply, firstOrNull is the photo
        // picked for this replacement rather than one left over from an earlier one.
        photoPickerViewModel.setSelectionLimit(1)
        photoPickerViewModel.setSelectedPhotos(emptyList())
        // Shared by the Done action and a direct tap on a photo, so both paths replace the same
        // old photo.
        val apply = { photo: Photo ->
            showPhotoPicker.value = false
            // A remote photo is copied to the device before it takes the page (a Google photo is uploaded
            // from its copy).
            if (photo.isRemoteImage) {
                // The loading indicator sits on the edit sheet; on a failed download it is only
                // hidden and the old photo stays in place.
                editImageBottomSheet.showLoading()
                downloadFullImageToDisk(photo, {
                    editImageBottomSheet.hideLoading()
                    replacePhoto(oldPhoto, it)
                }, { editImageBottomSheet.hideLoading() })
            } else {
                replacePhoto(oldPhoto, photo)
            }
        }
        // The picker content is set again on each replacement, so its callbacks capture the
        // current oldPhoto.
        binding.composePhotoPicker.setContent {
            PhotoPickerBottomSheet(
                showBottomSheetState = showPhotoPicker,
                showDoneButton = false,
                onApply = { photoPickerViewModel.selectedPhotos.firstOrNull()?.let(apply) },
                googlePhotosLoginObserver = googlePhotosLoginObserver,
                viewModel = photoPickerViewModel,
                onClick = { photo -> apply(photo) }
            )
        }
        showPhotoPicker.value = true
    }

    /**
     * Puts the new photo in the old one's place; that page is laid out anew for it.
     */
    fun replacePhoto(oldPhoto: Photo, newPhoto: Photo) {
        // Does nothing if the presenter has no line item or the old photo is no longer in the
        // list; indexOf finds the first equal photo.
        val photos = presenter.lineItem?.photos ?: return
        val index = photos.indexOf(oldPhoto)
        if (index < 0) return
        // The line item's list is changed in place, so the presenter sees the new photo without
        // being told.
        photos[index] = newPhoto
        hideEditImageBottomSheet()
        // Reapplying the current product lays the pages out again with the new photo, then that
        // row is refreshed and scrolled to.
        presenter.changeProduct(presenter.selectedProduct)
        updatePage(index)
    }

    override fun renderComponentImages() {
        val lineItem = presenter.lineItem ?: return
        // The line item's position is looked up again in the presenter's order item, not taken
        // from lineItemIndex.
        startBackgroundRender(orderItemIndex, presenter.orderItem.lineItems.indexOf(lineItem), lineItem)
        goToPlaceOrderScreen()
    }

    override fun showProductBottomSheet() {
        val product = presenter.selectedProduct
        // Only products of the current product's category, from the order's print service, are
        // offered as sizes.
        val products = PrintServiceUtils.getProducts(this, sPrinticularOrder).filter { it.categoryId == product.categoryId }
        productBottomSheet.init(products, product, product.category?.displayName.orEmpty(), showHandle = true, showTitle = true)
        productBottomSheet.peekBottomSheet()
    }

    override fun hideProductBottomSheet() = productBottomSheet.hideBottomSheet()

    override fun hideEditImageBottomSheet() = editImageBottomSheet.hideBottomSheet()

    override fun updatePage(index: Int) {
        // Rebinds only that row instead of the whole list, then brings it into view.
        binding.recyclerViewPages.adapter?.notifyItemChanged(index)
        binding.recyclerViewPages.scrollToPosition(index)
    }

    override fun initRecyclerView(orderItem: V2OrderItem, lineItem: V2LineItem, selectedProduct: IProduct) {
        // Each product change builds a new adapter and page presenter, so the list reflects the
        // new product's pages.
        val adapter = PhotoBookEditPageListAdapter(
            PhotoBookPageListPresenter(orderItem, lineItem, selectedProduct),
            presenter.selectedCategory,
            selectedProduct,
            { position, frameType -> presenter.onPageClicked(position, frameType) },
            { from, to -> presenter.onPageMoved(from, to) }
        )
        binding.recyclerViewPages.adapter = adapter
        ItemTouchHelper(PhotoBookPageListAdapter.DragCallback(adapter)).attachToRecyclerView(binding.recyclerViewPages)
        // Falls back to the product name when there is no short description.
        binding.textViewProductName.text = selectedProduct.shortDescription ?: selectedProduct.name
    }

    override fun updateRecyclerView(orderItem: V2OrderItem, lineItem: V2LineItem, selectedProduct: IProduct) {
        initRecyclerView(orderItem, lineItem, selectedProduct)
    }

    override fun goToPlaceOrderScreen() {
        checkPaymentMethodAvailability()
    }

    override fun onProductSelected(product: IProduct, previouslySelectedProduct: IProduct?) {
        presenter.changeProduct(product)
        hideProductBottomSheet()
    }

    /**
     * The page's photo placement was saved by the sheet; the page shows it.
     */
    override fun updateView(imageRegionConfiguration: ImageRegionConfiguration) {
        presenter.updateViews()
    }

    /**
     * Only closing the edit-image sheet clears the selected regions; hiding the size sheet leaves
     * them as they are.
     */
    override fun onBottomSheetHidden(bottomSheet: EditTemplatesContract.BaseBottomSheet) {
        if (bottomSheet == editImageBottomSheet) {
            presenter.clearSelectedRegions()
        }
    }

    companion object {
        /**
         * Intent extra keys read back in onCreate; getIntent is the only place that writes them.
         */
        private const val EXTRA_ORDER_ITEM_INDEX = "order_item_index"
        private const val EXTRA_LINE_ITEM_INDEX = "line_item_index"

        /**
         * Opens the editor on the photo book line item at these positions of the order.
         */
        fun getIntent(context: Context, orderItemIndex: Int, lineItemIndex: Int): Intent =
            Intent(context, PhotoBookEditActivity::class.java)
                .putExtra(EXTRA_ORDER_ITEM_INDEX, orderItemIndex)
                .putExtra(EXTRA_LINE_ITEM_INDEX, lineItemIndex)
    }
}
