/*
 * Edits one line item of one order item. onCreate builds a Presenter from the app-wide order and
 * the intent extras. It then loads the template pages in a coroutine, draws them and peeks the
 * design sheet. The presenter drives the screen through the EditTemplatesContract.View methods
 * here, while the sheets and thumbnails call back through the DesignActionListeners methods, which
 * mostly forward to the presenter. Pages show in a full-width pager, kept in step with an optional
 * page strip by selectPage and the strip's selection listener. The screen is left through
 * finishActivity, goToNextScreen or renderComponentImages.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.databinding.ActivityEditTemplateBinding
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.Presenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.ThumbnailListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.ThumbnailPageListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.ThumbnailPageRecyclerViewAdapter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.ThumbnailRecyclerViewAdapter
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.AlignmentBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditImageBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextColorBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextControlsBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextFontBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.EditTextSizeBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.SelectDesignBottomSheet
import com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets.SelectProductBottomSheetViewHolder
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.ThumbnailItemViewHolder
import com.zenvatia.printicularandroid.screen.remotefilter.view.RemoteFilterActivity
import com.zenvatia.printicularandroid.ui.photopicker.view.PhotoPickerBottomSheet
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import kotlinx.coroutines.launch

/**
 * The template editor of one line item: its size (product), design (template), the photos of its
 * image regions (crop, rotate, flip, filter), the text of its text regions, its pages and quantity.
 * Add to cart keeps all of it in the line item.
 */
class EditTemplateActivity : BaseActivityKotlin(), EditTemplatesContract.View,
    DesignActionListeners.SelectionListener, DesignActionListeners.ActionListener,
    DesignActionListeners.ProductActionListener, DesignActionListeners.TextEditControlsListener,
    DesignActionListeners.TextRegionConfigEditListener, DesignActionListeners.ImageRegionConfigurationListener,
    BaseBottomSheetActionListener {

    private lateinit var binding: ActivityEditTemplateBinding
    /**
     * Set in initPresenter. onCreate can return before that, so onDestroy checks that it is
     * initialised.
     */
    lateinit var presenter: EditTemplatesContract.Presenter
    /**
     * The sheets are set only in initViews; calling any View method that uses them before then
     * throws.
     */
    internal lateinit var editImageBottomSheet: EditImageBottomSheet
    private lateinit var productBottomSheet: SelectProductBottomSheetViewHolder
    private lateinit var designBottomSheet: SelectDesignBottomSheet
    private lateinit var textControlsBottomSheet: EditTextControlsBottomSheet
    private lateinit var editTextBottomSheet: EditTextBottomSheet
    private lateinit var textSizeBottomSheet: EditTextSizeBottomSheet
    private lateinit var textColorBottomSheet: EditTextColorBottomSheet
    private lateinit var textFontBottomSheet: EditTextFontBottomSheet
    private lateinit var alignmentBottomSheet: AlignmentBottomSheet

    /**
     * The same repository instance is handed to the presenter and to the design sheet.
     */
    private lateinit var templateRepository: TemplateRepository
    /**
     * Null until the presenter calls updateThumbnailView, which replaces it (and the pager's
     * adapter) on every call.
     */
    private var thumbnailListPresenter: ThumbnailListPresenter? = null
    /**
     * Null until showPageThumbnails; hidePageThumbnails sets it back to null, so selectPage then
     * only updates the presenter.
     */
    private var thumbnailPageListPresenter: ThumbnailPageListPresenter? = null
    private var orderItemIndex = 0
    /**
     * Read from the intent in initPresenter. -1 finds no line item, so the presenter gets a null
     * line item.
     */
    private var lineItemIndex = NEW_LINE_ITEM

    private val photoPickerViewModel: PhotoDataSourceViewModel by viewModels()
    /**
     * Read by the Compose picker sheet: true shows it, and apply sets it false to close it.
     */
    private val showPhotoPicker = mutableStateOf(false)
    private var isPhotoPickerInitialised = false
    private lateinit var googlePhotosLoginObserver: GooglePhotosLoginObserver

    /** The AI filter of a remote-filter product: once its photo is added, the editor moves on. */
    private val remoteFilterRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) goToNextScreen(presenter.orderItem.isProductOrderItem)
        }

    override fun getAnalyticsName(): String = "EditTemplate"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app is not ready, nothing is set up; the presenter check in onDestroy covers
        // this path.
        if (!isAppReady) return

        binding = ActivityEditTemplateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        googlePhotosLoginObserver = GooglePhotosLoginObserver(activityResultRegistry)
        // The observer is registered on the activity's result registry and added to its lifecycle
        // here, before it is passed to the picker.
        lifecycle.addObserver(googlePhotosLoginObserver)

        // A failed setup finishes without setResult, so the caller sees RESULT_CANCELED.
        if (!initPresenter()) {
            finish()
            return
        }
        initViews()
        presenter.subscribe(this)
        // Order matters: the pages are loaded first, then the views are drawn outside edit mode
        // with no region selected, and only then is the design sheet peeked.
        lifecycleScope.launch {
            presenter.getTemplatePages()
            presenter.updateViews(false, null)
            showDesignBottomSheet()
        }
    }

    override fun onDestroy() {
        if (::presenter.isInitialized) presenter.unsubscribe()
        super.onDestroy()
    }

    private fun initPresenter(): Boolean {
        val order = sPrinticularOrder
        orderItemIndex = intent.getIntExtra(EXTRA_ORDER_ITEM_INDEX, 0)
        lineItemIndex = intent.getIntExtra(EXTRA_LINE_ITEM_INDEX, NEW_LINE_ITEM)
        // An order item index out of range ends setup with false.
        val orderItem = order.v2OrderItems.getOrNull(orderItemIndex) ?: return false
        val lineItem = orderItem.lineItems.getOrNull(lineItemIndex)
        val productId = intent.getStringExtra(EXTRA_HANDLE)
        val baseProducts = PrintServiceUtils.getProducts(this, order)
        // An existing line item's product wins over the product id passed as the handle extra.
        val startProduct = lineItem?.product ?: baseProducts.firstOrNull { it.id == productId }
        // The category comes from the extra, else from the start product's category id; with
        // neither, setup fails. For example, editing a line item opened without a category uses
        // its product's category.
        val categoryId = intent.getStringExtra(EXTRA_CATEGORY) ?: startProduct?.categoryId?.toString() ?: return false
        templateRepository = TemplateRepository(order, getSdk())
        // A minimum text size that is not a whole number, such as "12pt", reaches the presenter as
        // null.
        presenter = Presenter(
            sdk = getSdk(),
            orderItem = orderItem,
            lineItem = lineItem,
            selectedProductId = productId,
            categoryId = categoryId,
            subcategoryId = startProduct?.productMetaData?.subcategoryId,
            printService = order.printService,
            baseProductList = baseProducts,
            store = order.store,
            v2Client = order.client,
            productGroup = order.productGroup,
            availableTextColors = order.templateTextColors.orEmpty(),
            availableTextFonts = order.templateFonts.orEmpty(),
            minimumTextSize = order.minimumTextSize?.toIntOrNull(),
            templateRepository = templateRepository,
            tracker = tracker,
            enableArtPrints = FirebaseSettings.enableDesignerPrintProductSetting(this)
        )
        return true
    }

    private fun initViews() {
        binding.recyclerViewThumbnails.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The snap helper makes the pager settle on one page, which the scroll listener below then
        // reads.
        PagerSnapHelper().attachToRecyclerView(binding.recyclerViewThumbnails)
        // A layout (a page chosen in the strip, an edit) doesn't scroll back to the page that held focus,
        // so the scroll listener below selects only the page that the user swipes to.
        binding.recyclerViewThumbnails.preserveFocusAfterLayout = false
        binding.recyclerViewThumbnails.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only a finished scroll selects a page; during a fling no page is chosen.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                // NO_POSITION means no page is fully visible, for example while snapping, so
                // nothing is selected.
                if (position != RecyclerView.NO_POSITION) selectPage(position)
            }
        })
        binding.recyclerViewPageThumbnails.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // Uses the presenter's selected product, so this must run after initPresenter.
        productBottomSheet = SelectProductBottomSheetViewHolder(
            presenter.selectedProduct.category,
            binding.sheetProducts,
            this,
            this
        )
        designBottomSheet = SelectDesignBottomSheet(binding.sheetDesigns, templateRepository, lifecycleScope, this, this)
        editImageBottomSheet = EditImageBottomSheet(binding.sheetEditImage, this, this)
        textControlsBottomSheet = EditTextControlsBottomSheet(binding.sheetTextControls, this, this)
        editTextBottomSheet = EditTextBottomSheet(binding.sheetEditText, this)
        // The text size, colour, font and alignment sheets share the edit-text sheet's view with
        // editTextBottomSheet.
        textSizeBottomSheet = EditTextSizeBottomSheet(binding.sheetEditText, this)
        textColorBottomSheet = EditTextColorBottomSheet(binding.sheetEditText, this)
        textFontBottomSheet = EditTextFontBottomSheet(binding.sheetEditText, this)
        alignmentBottomSheet = AlignmentBottomSheet(binding.sheetEditText, this)

        binding.buttonSize.setOnClickListener { toggle(productBottomSheet.isShowing, ::showProductBottomSheet, ::hideProductBottomSheet) }
        binding.buttonDesign.setOnClickListener { toggle(designBottomSheet.isShowing, ::showDesignBottomSheet, ::hideDesignBottomSheet) }
        // Edit mode is switched on before the presenter handles the edit request.
        binding.buttonEdit.setOnClickListener {
            presenter.updateEditingMode(true)
            presenter.handleEditTemplateSelected()
        }
        binding.ibMinus.setOnClickListener { onDecrementQuantityClicked() }
        binding.ibPlus.setOnClickListener { onIncrementQuantityClicked() }
        binding.buttonSave.setOnClickListener {
            // A photo book updates its cover image instead of going to the cart directly.
            if (presenter.isPhotoBookProduct) {
                presenter.updateBookCoverImage()
            } else {
                presenter.addToCart(presenter.orderItem.isProductOrderItem)
            }
        }
    }

    private fun toggle(isShowing: Boolean, show: () -> Unit, hide: () -> Unit) {
        if (isShowing) hide() else show()
    }

    private fun selectPage(position: Int) {
        val pagePresenter = thumbnailPageListPresenter
        // The strip is updated only when the selection actually changes: moving from 0 to 2
        // redraws rows 0 and 2. The presenter is told in every case.
        if (pagePresenter != null && pagePresenter.selectedIndex != position) {
            val previous = pagePresenter.selectedIndex
            pagePresenter.selectedIndex = position
            binding.recyclerViewPageThumbnails.adapter?.notifyItemChanged(previous)
            binding.recyclerViewPageThumbnails.adapter?.notifyItemChanged(position)
        }
        presenter.setSelectedIndex(position)
    }

    // region EditTemplatesContract.View

    override fun hideProgress() {
        binding.progressBar.visibility = View.GONE
    }

    override fun showProgress() {
        binding.progressBar.visibility = View.VISIBLE
    }

    override fun finishActivity(successful: Boolean, addedItem: Boolean, selectedProductId: String?) {
        // The selected product id goes back under EXTRA_HANDLE for both RESULT_OK and
        // RESULT_CANCELED.
        setResult(if (successful) RESULT_OK else RESULT_CANCELED, Intent().putExtra(EXTRA_HANDLE, selectedProductId))
        finish()
    }

    /**
     * A product-first item goes on to the cart; otherwise the editor returns to the screen it was
     * opened from.
     */
    override fun goToNextScreen(isProductFirstFlow: Boolean) {
        if (isProductFirstFlow) {
            // ChooseSizeActivity is started on top, and this editor still finishes below.
            startActivity(Intent(this, ChooseSizeActivity::class.java))
        }
        setResult(RESULT_OK)
        finish()
    }

    override fun hideSizeBottomSheet() = textSizeBottomSheet.hideBottomSheet()

    override fun showColorBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        textColorBottomSheet.init(productTemplateTextRegionConfiguration, this, tracker)
    }

    override fun hideColorBottomSheet() = textColorBottomSheet.hideBottomSheet()

    override fun showEditTextControlsBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        // The image sheet is closed first; the image sheet in turn closes the text controls
        // (showEditImageBottomSheet), so at most one of the two is open.
        hideEditImageBottomSheet()
        textControlsBottomSheet.init(productTemplateTextRegionConfiguration, tracker)
        textControlsBottomSheet.peekBottomSheet()
    }

    override fun showFontBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        textFontBottomSheet.init(productTemplateTextRegionConfiguration, this, tracker)
    }

    override fun hideFontBottomSheet() = textFontBottomSheet.hideBottomSheet()

    override fun showDesignBottomSheet() {
        // The design and product sheets hide each other; showProductBottomSheet does the reverse.
        productBottomSheet.hideBottomSheet()
        designBottomSheet.peekBottomSheet()
    }

    override fun hideDesignBottomSheet() = designBottomSheet.hideBottomSheet()

    override fun showAlignBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        alignmentBottomSheet.init(productTemplateTextRegionConfiguration, this, tracker)
    }

    override fun hideAlignBottomSheet() = alignmentBottomSheet.hideBottomSheet()

    override fun onIncrementQuantityClicked() = presenter.increaseQuantity()

    override fun onDecrementQuantityClicked() = presenter.decreaseQuantity()

    override fun updateProductName(product: IProduct) {
        binding.textViewProductName.text = product.shortDescription ?: product.name
    }

    override fun updateSaveButtonText() {
        // While the presenter is editing an existing item the button reads Done; otherwise Add to
        // cart.
        binding.buttonSave.setText(if (presenter.isEditing) R.string.btn_done else R.string.btn_add_to_cart)
    }

    override fun showEditImageBottomSheet(orderItem: V2OrderItem, selectedProduct: IProduct, productTemplateImageRegionConfiguration: ImageRegionConfiguration) {
        textControlsBottomSheet.hideBottomSheet()
        // The region's own photo is preferred, falling back to the order item's photo for this
        // product.
        editImageBottomSheet.init(
            orderItem,
            selectedProduct,
            productTemplateImageRegionConfiguration.getPhoto() ?: orderItem.getPhoto(selectedProduct),
            productTemplateImageRegionConfiguration,
            tracker,
            replacePhotoEnabled = true,
            onReplacePhotoClicked = {
                launchPhotoPicker(1, emptyList(), productTemplateImageRegionConfiguration, { editImageBottomSheet.showLoading() }, { editImageBottomSheet.hideLoading() }) { photos ->
                    presenter.onPhotosUpdated(photos, productTemplateImageRegionConfiguration, false)
                    // photos.first() is safe here because apply calls onApply only with a
                    // non-empty list. The presenter is updated before the region configuration
                    // gets the new photo.
                    productTemplateImageRegionConfiguration.setPhoto(photos.first())
                    updateEditImageBottomSheet()
                }
            }
        )
        editImageBottomSheet.halfExpandBottomSheet()
    }

    override fun hideTextEditingBottomSheet() = textControlsBottomSheet.hideBottomSheet()

    override fun hideEditTextBottomSheet() = editTextBottomSheet.hideBottomSheet()

    override fun hideEditImageBottomSheet() = editImageBottomSheet.hideBottomSheet()

    override fun updateSelectDesignBottomSheet(
        orderItem: V2OrderItem,
        primaryCategoryId: Int?,
        templateType: String?,
        selectedTemplate: ProductTemplate?,
        selectedProduct: IProduct,
        categoryName: String,
        forceUpdate: Boolean
    ) {
        // The design sheet is re-initialised only when it reports that it can be updated;
        // otherwise the call does nothing.
        if (designBottomSheet.canBeUpdated()) {
            designBottomSheet.init(orderItem, primaryCategoryId, templateType, selectedTemplate, selectedProduct, categoryName, forceUpdate)
        }
    }

    override fun updateSelectProductBottomSheet(products: List<IProduct>, selectedProduct: IProduct, categoryName: String) {
        productBottomSheet.init(products, selectedProduct, categoryName, showHandle = true, showTitle = true)
    }

    override fun launchPhotoPicker(
        selectionLimit: Int?,
        preSelectedPhotos: List<Photo>,
        productTemplateImageRegionConfiguration: ImageRegionConfiguration,
        onDownLoadStarted: () -> Unit,
        onDownloadFailed: () -> Unit,
        onApply: (photos: List<Photo>) -> Unit
    ) {
        // The picker's sources are read only when it is first needed.
        if (!isPhotoPickerInitialised) {
            // The view model is initialised and given the tracker only on the first launch.
            photoPickerViewModel.initialize(this, getSdk(), false)
            photoPickerViewModel.setTracker(tracker)
            isPhotoPickerInitialised = true
        }
        // Each launch resets the limit and the preselected photos, so nothing is carried over from
        // the previous pick.
        photoPickerViewModel.setSelectionLimit(selectionLimit)
        photoPickerViewModel.setSelectedPhotos(preSelectedPhotos)
        val apply = { photos: List<Photo> ->
            showPhotoPicker.value = false
            if (photos.isEmpty()) {
                // An empty selection is reported through the failure callback, which closes any
                // loading state.
                onDownloadFailed()
            } else {
                // Remote photos are copied to the device before they are applied (a Google photo is
                // uploaded from its copy).
                onDownLoadStarted()
                val remotePhotos = photos.filter { it.isRemoteImage }
                // Counts the remote photos down: with 3 photos of which 2 are remote, onApply runs
                // once, after the second download, with all 3 photos. With no remote photos it
                // runs at once. A failed download calls onDownloadFailed, and since the count then
                // never reaches 0, onApply never runs.
                var downloadsLeft = remotePhotos.size
                if (downloadsLeft == 0) onApply(photos)
                remotePhotos.forEach { photo ->
                    downloadFullImageToDisk(photo, { if (--downloadsLeft == 0) onApply(photos) }, { onDownloadFailed() })
                }
            }
        }
        // The content is set again on each launch, so the sheet always uses this call's callbacks.
        binding.composePhotoPicker.setContent {
            PhotoPickerBottomSheet(
                showBottomSheetState = showPhotoPicker,
                showDoneButton = selectionLimit != 1,
                onApply = { apply(photoPickerViewModel.selectedPhotos.toList()) },
                googlePhotosLoginObserver = googlePhotosLoginObserver,
                viewModel = photoPickerViewModel,
                onClick = { photo -> if (photoPickerViewModel.isSingleSelection()) apply(listOf(photo)) }
            )
        }
        showPhotoPicker.value = true
    }

    override fun updateTextBottomSheets(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        // An open controls sheet is only refreshed with the new region; otherwise it is opened,
        // which also closes the image sheet.
        if (textControlsBottomSheet.isShowing) {
            textControlsBottomSheet.init(productTemplateTextRegionConfiguration, tracker)
        } else {
            showEditTextControlsBottomSheet(productTemplateTextRegionConfiguration)
        }
    }

    override fun showTextEditingBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        editTextBottomSheet.init(productTemplateTextRegionConfiguration, this, tracker)
    }

    override fun showSizeBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration) {
        textSizeBottomSheet.init(productTemplateTextRegionConfiguration, this, tracker)
    }

    override fun showProductBottomSheet() {
        designBottomSheet.hideBottomSheet()
        productBottomSheet.peekBottomSheet()
    }

    override fun hideProductBottomSheet() = productBottomSheet.hideBottomSheet()

    override fun updateThumbnailIndex(index: Int, isInEditMode: Boolean) {
        thumbnailListPresenter?.setIsInEditMode(isInEditMode)
        // The same index is redrawn in both the pager and the strip.
        binding.recyclerViewThumbnails.adapter?.notifyItemChanged(index)
        binding.recyclerViewPageThumbnails.adapter?.notifyItemChanged(index)
    }

    override fun updatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>?) {
        // Null configurations are treated as an empty page list.
        thumbnailListPresenter?.setTemplatePageConfigurations(templatePageConfigurations.orEmpty())
        thumbnailPageListPresenter?.setTemplatePageConfigurations(templatePageConfigurations.orEmpty())
        binding.recyclerViewPageThumbnails.adapter?.notifyDataSetChanged()
    }

    override fun updateAllThumbnails(isInEditMode: Boolean) {
        thumbnailListPresenter?.setIsInEditMode(isInEditMode)
        binding.recyclerViewThumbnails.adapter?.notifyDataSetChanged()
    }

    /**
     * The line item's pages are rendered in the background (they are uploaded with the order), and
     * the editor moves on. A remote-filter product first goes to the AI filter with its rendered
     * photo, and moves on once the filtered photo is added.
     */
    override fun renderComponentImages(item: V2LineItem?) {
        // The passed line item wins, then the presenter's own; with neither, nothing is rendered
        // and the screen stays.
        val lineItem = item ?: presenter.lineItem ?: return
        val orderItem = presenter.orderItem
        // The render is started with the line item's index in the order item's current list and
        // runs in the background through WorkManager.
        val renderWorkId = startBackgroundRender(orderItemIndex, orderItem.lineItems.indexOf(lineItem), lineItem)
        // Products without the remote filter leave at once, without waiting for the render.
        if (!presenter.isRemoteFilterProduct) return goToNextScreen(orderItem.isProductOrderItem)
        val renderWork = WorkManager.getInstance(applicationContext).getWorkInfoByIdLiveData(renderWorkId)
        // The observer is tied to this activity's lifecycle. On success it removes itself, so the
        // filter is launched only once. Failed or cancelled work never launches it, and the editor
        // stays open.
        renderWork.observe(this) { workInfo ->
            if (workInfo?.state == WorkInfo.State.SUCCEEDED) {
                renderWork.removeObservers(this)
                remoteFilterRequest.launch(RemoteFilterActivity.getIntent(this, lineItem.id))
            }
        }
    }

    /**
     * Only a page whose view holder is attached is updated here; other pages pick up the text when
     * they are next bound.
     */
    override fun updateThumbnailTextAtIndex(index: Int, textRegionConfig: TextRegionConfiguration) {
        (binding.recyclerViewThumbnails.findViewHolderForAdapterPosition(index) as? ThumbnailItemViewHolder)
            ?.updateText(textRegionConfig)
    }

    override fun enableDecrementButton() {
        binding.ibMinus.isEnabled = true
    }

    override fun disableDecrementButton() {
        binding.ibMinus.isEnabled = false
    }

    override fun setQuantity(quantity: Int) {
        binding.tvQuantity.text = quantity.toString()
    }

    override fun updateSaveButtonState(isEnabled: Boolean) {
        binding.buttonSave.isEnabled = isEnabled
    }

    override fun updateThumbnailView(
        templatePageConfigurations: List<TemplatePageConfiguration>,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?
    ) {
        val listPresenter = ThumbnailListPresenter(templatePageConfigurations, orderItem, product, photo)
        // The new list presenter takes over the current edit mode; the strip gets the same pages.
        listPresenter.setIsInEditMode(presenter.inEditMode)
        thumbnailListPresenter = listPresenter
        binding.recyclerViewThumbnails.adapter = ThumbnailRecyclerViewAdapter(listPresenter, this)
        thumbnailPageListPresenter?.setTemplatePageConfigurations(templatePageConfigurations)
        binding.recyclerViewPageThumbnails.adapter?.notifyDataSetChanged()
        updateSaveButtonState(presenter.isSaveButtonEnabled)
    }

    override fun showPageThumbnails(orderItem: V2OrderItem, product: IProduct, pages: List<TemplatePageConfiguration>) {
        // A tap in the strip redraws the old and new rows, scrolls the pager to the chosen page
        // and tells the presenter.
        val pagePresenter = ThumbnailPageListPresenter(orderItem, product, pages) { previous, selected ->
            binding.recyclerViewPageThumbnails.adapter?.notifyItemChanged(previous)
            binding.recyclerViewPageThumbnails.adapter?.notifyItemChanged(selected)
            binding.recyclerViewThumbnails.scrollToPosition(selected)
            presenter.setSelectedIndex(selected)
        }
        thumbnailPageListPresenter = pagePresenter
        binding.recyclerViewPageThumbnails.adapter = ThumbnailPageRecyclerViewAdapter(pagePresenter, pagePresenter.selectionListener)
        binding.recyclerViewPageThumbnails.visibility = View.VISIBLE
    }

    override fun hidePageThumbnails() {
        // Clearing the presenter makes selectPage skip the strip from now on.
        thumbnailPageListPresenter = null
        binding.recyclerViewPageThumbnails.visibility = View.GONE
    }

    // endregion

    // region listeners

    /**
     * A tap on a region of the page shown: the page goes into edit mode and the region's sheet
     * opens.
     */
    override fun onItemSelected(productTemplateRegion: ProductTemplateRegion?) {
        // Edit mode is set before the region is selected, and the views are redrawn with that
        // region's configuration.
        presenter.updateEditingMode(true)
        presenter.onProductTemplateRegionSelected(productTemplateRegion)
        presenter.updateViews(true, presenter.getRegionConfiguration(productTemplateRegion))
    }

    override fun onDesignSelected(design: ProductTemplate?, previouslySelectedDesign: ProductTemplate?, forProduct: IProduct?) {
        presenter.setSelectedTemplate(design, forProduct)
    }

    override fun onProductSelected(product: IProduct, previouslySelectedProduct: IProduct?) {
        presenter.setSelectedProductItem(product)
    }

    override fun onTextEditSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) =
        showTextEditingBottomSheet(productTemplateTextRegionConfiguration)

    override fun onColorSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) =
        showColorBottomSheet(productTemplateTextRegionConfiguration)

    override fun onFontSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) =
        showFontBottomSheet(productTemplateTextRegionConfiguration)

    override fun onSizeSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) =
        showSizeBottomSheet(productTemplateTextRegionConfiguration)

    override fun onAlignSelected(productTemplateTextRegionConfiguration: TextRegionConfiguration) =
        showAlignBottomSheet(productTemplateTextRegionConfiguration)

    override fun updateView(textRegionConfiguration: TextRegionConfiguration) {
        presenter.updateTextOnThumbnailView(textRegionConfiguration)
    }

    /**
     * Whether the text would be taller than its region on the page that shows it.
     */
    override fun wouldUpdateBreachBounds(textRegionConfiguration: TextRegionConfiguration): Boolean {
        // Without a template variant the answer is false.
        val variant = textRegionConfiguration.templateVariant ?: return false
        val holders = (0 until (binding.recyclerViewThumbnails.adapter?.itemCount ?: 0))
            .mapNotNull { binding.recyclerViewThumbnails.findViewHolderForAdapterPosition(it) as? ThumbnailItemViewHolder }
        // Asks the first attached pager view holder; with none attached, the answer is false.
        return holders.firstOrNull()?.determineIfTextWouldBreachBounds(textRegionConfiguration.currentSettings, variant) ?: false
    }

    override fun updateView(imageRegionConfiguration: ImageRegionConfiguration) {
        presenter.updateViews(true, imageRegionConfiguration)
    }

    override fun onBottomSheetHidden(bottomSheet: EditTemplatesContract.BaseBottomSheet) {
        // Only the image sheet and the text controls sheet end edit mode when hidden; the other
        // sheets leave it unchanged.
        if (bottomSheet == editImageBottomSheet || bottomSheet == textControlsBottomSheet) {
            presenter.updateEditingMode(false)
        }
    }

    // endregion

    companion object {
        const val EXTRA_ORDER_ITEM_INDEX = "order_item_index"
        const val EXTRA_LINE_ITEM_INDEX = "line_item_index"
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_HANDLE = "handle"
        const val EXTRA_FILE_PATH = "file_path"
        /**
         * The default line item index, which finds no existing line item.
         */
        private const val NEW_LINE_ITEM = -1

        /**
         * Opens the editor on the line item at these positions of the order (-1: a new line item);
         * category and handle are the product's category id and id, filePath an optional photo to
         * place.
         */
        fun getIntent(
            context: Context,
            orderItemIndex: Int,
            lineItemIndex: Int,
            category: String,
            handle: String,
            filePath: String?
        ): Intent = Intent(context, EditTemplateActivity::class.java)
            .putExtra(EXTRA_ORDER_ITEM_INDEX, orderItemIndex)
            .putExtra(EXTRA_LINE_ITEM_INDEX, lineItemIndex)
            .putExtra(EXTRA_CATEGORY, category)
            .putExtra(EXTRA_HANDLE, handle)
            .putExtra(EXTRA_FILE_PATH, filePath)
    }
}
