/*
 * Edits one image region. Each init drops the previous EditImagePresenter, builds a new one and a
 * FilterListPresenter for the given photo and configuration, and subscribes the sheet as the
 * presenter's view. The rotate, flip and reset buttons act directly on the ThumbnailViewHolder,
 * while a filter choice goes to both the presenter and the thumbnail. templateRegionInformation
 * reads the placement back from the thumbnail's image matrix. Done saves through the presenter and
 * tells the listeners; every hide unbinds the thumbnail and unsubscribes the presenter.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.bottomsheets

import android.graphics.Matrix
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.ModalBottomSheetEditImageBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.BaseBottomSheetActionListener
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.EditImagePresenter
import com.zenvatia.printicularandroid.screen.edittemplates.presenter.FilterListPresenter
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.FilterAdapter
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.view.ThumbnailViewHolder

/**
 * The sheet for one image region: the photo in the region to move and zoom, rotate and flip
 * buttons, the colour filters and, where allowed, replacing the photo. Done keeps the placement
 * and filter in the region's configuration.
 */
class EditImageBottomSheet(
    private val binding: ModalBottomSheetEditImageBinding,
    private val imageRegionListener: DesignActionListeners.ImageRegionConfigurationListener,
    baseBottomSheetActionListener: BaseBottomSheetActionListener
) : BaseBottomSheet(binding.root, binding.textViewTitle, binding.recyclerViewFilters, baseBottomSheetActionListener),
    EditTemplatesContract.EditImageRegionView, DesignActionListeners.OnFilterSelectedListener {

    /**
     * Both presenters are null until the first init and are replaced on each init. Callbacks use
     * ?. on them, so taps before init do nothing.
     */
    private var presenter: EditImagePresenter? = null
    private var filterListPresenter: FilterListPresenter? = null
    private val thumbnail = ThumbnailViewHolder(binding.includeThumbnailDisplay)
    private var analyticsTracker: AnalyticsTracker? = null
    private var onReplacePhotoClicked: (() -> Unit)? = null
    private var onDone: (() -> Unit)? = null
    /**
     * Set once updateThumbnailView has set the thumbnail up, so hideBottomSheet unbinds only a
     * bound thumbnail, and only once per binding.
     */
    private var isThumbnailBound = false

    init {
        binding.buttonRotateLeft.setOnClickListener { onRotateLeftClicked() }
        binding.buttonRotateRight.setOnClickListener { onRotateRightClicked() }
        binding.buttonFlipHorizontal.setOnClickListener { onFlipHorizontallyClicked() }
        binding.buttonFlipVertical.setOnClickListener { onFlipVerticallyClicked() }
        binding.buttonReset.setOnClickListener { onResetClicked() }
        binding.buttonReplace.setOnClickListener { onReplaceClicked() }
        binding.buttonCancel.setOnClickListener { onCancelClicked() }
        // Done passes the presenter's current configuration; before any init there is none, so the
        // tap is ignored.
        binding.buttonDone.setOnClickListener { presenter?.imageRegionConfiguration?.let { onDoneClicked(it) } }
    }

    override val templateRegionInformation: TemplateRegionInformation
        get() {
            // Built afresh on each read, so it reflects the thumbnail as it is now. The nine
            // matrix entries are copied one to one, along with the view and drawable sizes read at
            // the same moment.
            val matrix = thumbnail.getImageViewMatrix()
            val viewSize = thumbnail.getPhotoViewSize()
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

    override fun init(
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?,
        imageRegionConfiguration: ImageRegionConfiguration,
        analyticsTracker: AnalyticsTracker,
        whiteSpaceEnabled: Boolean,
        replacePhotoEnabled: Boolean,
        onReplacePhotoClicked: (() -> Unit)?,
        removeFilterOptions: Boolean,
        onDoneClicked: (() -> Unit)?,
        frameType: FrameType?
    ) {
        // The previous region's presenter is released before its replacement subscribes.
        presenter?.unsubscribe()
        this.analyticsTracker = analyticsTracker
        this.onReplacePhotoClicked = onReplacePhotoClicked
        this.onDone = onDoneClicked
        setTitle(root.context.getString(R.string.edit_template_edit_image_title))
        binding.buttonReplace.visibility = if (replacePhotoEnabled) View.VISIBLE else View.GONE

        val editImagePresenter = EditImagePresenter(orderItem, product, photo, imageRegionConfiguration, whiteSpaceEnabled, frameType)
        presenter = editImagePresenter
        filterListPresenter = FilterListPresenter(photo, this).apply {
            // The region's filter is the one marked; rows follow FilterType's order.
            setInitialSelection(FilterType.entries.indexOf(imageRegionConfiguration.getFilterType() ?: FilterType.entries.first()))
        }
        // The presenter gets the raw value, which may be null. The list above falls back to the
        // first FilterType instead, so a region with no filter has row 0 marked.
        editImagePresenter.setSelectedFilter(imageRegionConfiguration.getFilterType())
        editImagePresenter.subscribe(this)
        if (removeFilterOptions) hideFilterOptions() else showFilterOptions()
        showRotateButtons()
        showFlipButtons()
        // Runs last, so any control the presenter hides during the update is not shown again by
        // the calls above.
        editImagePresenter.updateView()
    }

    override fun setUpFilterSelector() {
        // Does nothing before init. The horizontal manager is set only while no adapter is
        // attached, so later calls keep whatever manager the base sheet has switched to, such as
        // the grid. Each call still attaches a fresh FilterAdapter.
        val listPresenter = filterListPresenter ?: return
        if (binding.recyclerViewFilters.adapter == null) {
            binding.recyclerViewFilters.layoutManager =
                LinearLayoutManager(root.context, LinearLayoutManager.HORIZONTAL, false)
        }
        binding.recyclerViewFilters.adapter = FilterAdapter(listPresenter)
    }

    override fun onReplaceClicked() {
        onReplacePhotoClicked?.invoke()
    }

    override fun onFlipHorizontallyClicked() {
        logEdit("tap_flip_horizontal_button")
        thumbnail.flipHorizontal()
    }

    override fun onFlipVerticallyClicked() {
        logEdit("tap_flip_vertical_button")
        thumbnail.flipVertical()
    }

    override fun updateAndResetView() {
        // Reloads the photo from the region's configuration, replacing any photo set through
        // setPhoto. It then asks for an update with true, unlike the plain update in init.
        presenter?.photo = presenter?.imageRegionConfiguration?.getPhoto()
        presenter?.updateView(true)
    }

    override fun onResetClicked() {
        logEdit("tap_reset_button")
        thumbnail.resetImage()
    }

    override fun hideLoading() {
        binding.progressBar.visibility = View.GONE
        thumbnail.hideLoading()
    }

    override fun setPhoto(photo: Photo?) {
        // Keeps the presenter and the filter list on the same photo; unlike updateFilterList, this
        // does not redraw the list.
        presenter?.photo = photo
        filterListPresenter?.setPhoto(photo)
    }

    override fun showLoading() {
        binding.progressBar.visibility = View.VISIBLE
        thumbnail.showLoading()
    }

    override fun onFilterChange(filter: FilterType) {
        // The presenter keeps the choice and the thumbnail shows it. Rebinding every row moves the
        // mark to the new filter.
        presenter?.setSelectedFilter(filter)
        thumbnail.setImageFilter(filter)
        binding.recyclerViewFilters.adapter?.notifyDataSetChanged()
    }

    override fun onFilterSelected(filter: FilterType) {
        // Row taps arrive here because init passed this sheet to FilterListPresenter; they take
        // the same path as onFilterChange.
        onFilterChange(filter)
    }

    override fun updateFilterList(photo: Photo?) {
        filterListPresenter?.setPhoto(photo)
        binding.recyclerViewFilters.adapter?.notifyDataSetChanged()
    }

    override fun onCancelClicked() {
        hideBottomSheet()
    }

    override fun onDoneClicked(imageRegionConfiguration: ImageRegionConfiguration) {
        // The presenter saves before the listener sees the configuration. Hiding comes last
        // because it unbinds the thumbnail and unsubscribes the presenter.
        presenter?.saveRegionConfiguration()
        imageRegionListener.updateView(imageRegionConfiguration)
        onDone?.invoke()
        hideBottomSheet()
    }

    override fun hideRotateButtons() {
        binding.layoutRotate.visibility = View.GONE
    }

    override fun hideFilterOptions() {
        binding.recyclerViewFilters.visibility = View.GONE
    }

    override fun showFilterOptions() {
        binding.recyclerViewFilters.visibility = View.VISIBLE
    }

    override fun showFlipButtons() {
        binding.layoutFlip.visibility = View.VISIBLE
    }

    override fun showRotateButtons() {
        binding.layoutRotate.visibility = View.VISIBLE
    }

    override fun hideFlipButtons() {
        binding.layoutFlip.visibility = View.GONE
    }

    override fun onRotateLeftClicked() {
        logEdit("tap_rotate_left_button")
        thumbnail.rotateLeft()
    }

    override fun onRotateRightClicked() {
        logEdit("tap_rotate_right_button")
        thumbnail.rotateRight()
    }

    override fun updateThumbnailView(
        thumbnailViewSettings: ThumbnailViewSettings,
        orderItem: V2OrderItem,
        product: IProduct,
        photo: Photo?,
        isResetting: Boolean
    ) {
        // Set before setUpView, so a hide during loading still unbinds. The lambda passed to
        // setUpView resets the image only for a resetting update, then hides both loading
        // indicators.
        isThumbnailBound = true
        thumbnail.setUpView(thumbnailViewSettings, orderItem, product, photo) {
            if (isResetting) thumbnail.resetImage()
            hideLoading()
        }
    }

    override fun hideBottomSheet() {
        // Clearing the flag keeps a second hide from unbinding again. The base call comes last; it
        // returns early if the sheet is already hidden and otherwise notifies the listener.
        if (isThumbnailBound) thumbnail.unbind()
        isThumbnailBound = false
        presenter?.unsubscribe()
        super.hideBottomSheet()
    }

    private fun logEdit(action: String) {
        // Every edit event is logged under USER_INTERACTION and EDIT with only the action name.
        // Nothing is logged until init sets the tracker.
        analyticsTracker?.logEvent(AnalyticsInterface.Category.USER_INTERACTION, AnalyticsInterface.SubCategory.EDIT, action, null, null)
    }
}
