/*
 * Defines the contract between the template-editing screen and its collaborators: the screen view,
 * its presenter, the thumbnail and design list presenters, the bottom-sheet views and the row view
 * holders. Views expose show, hide and update commands, and presenters hold the state, such as the
 * order item, the selected product, region and template, and the edit mode. Every bottom-sheet
 * view shares the BaseBottomSheet members, and the text-editing sheets also share an init that
 * takes a TextRegionConfiguration and an edit listener. List presenters bind view holders by
 * position, so each one has an item count alongside bindView. Several presenter members are
 * suspend functions, so they have to be called from a coroutine.
 */
package com.zenvatia.printicularandroid.screen.edittemplates

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateVariant
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.BaseView
import com.zenvatia.printicularandroid.core.IBasePresenter
import com.zenvatia.printicularandroid.core.TemplateRepository
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.edittemplates.model.TemplateRegionInformation
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.SelectProductViewHolder
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ProductTemplateRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ThumbnailViewSettings
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ViewSize

/**
 * The outer interface declares nothing itself. It only groups the nested contracts, so they are
 * referenced as EditTemplatesContract.View, EditTemplatesContract.Presenter and so on.
 */
interface EditTemplatesContract {
    /**
     * The screen-level view receives commands only. Most bottom sheets come in show and hide
     * pairs, and the text sheets are handed the TextRegionConfiguration they should edit.
     */
    interface View : BaseView {
        fun hideProgress()
        fun showProgress()
        /**
         * The screen reports three facts when it closes: whether it succeeded, whether an item was
         * added, and an optional product id, which may be null.
         */
        fun finishActivity(successful: Boolean, addedItem: Boolean, selectedProductId: String?)
        fun goToNextScreen(isProductFirstFlow: Boolean)
        fun hideSizeBottomSheet()
        fun showColorBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideColorBottomSheet()
        fun showEditTextControlsBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun showFontBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideFontBottomSheet()
        fun showDesignBottomSheet()
        fun hideDesignBottomSheet()
        fun showAlignBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun hideAlignBottomSheet()
        fun onIncrementQuantityClicked()
        fun onDecrementQuantityClicked()
        fun updateProductName(product: IProduct)
        fun updateSaveButtonText()
        fun showEditImageBottomSheet(orderItem: V2OrderItem, selectedProduct: IProduct, productTemplateImageRegionConfiguration: ImageRegionConfiguration)
        fun hideTextEditingBottomSheet()
        fun hideEditTextBottomSheet()
        fun hideEditImageBottomSheet()
        /**
         * Everything the design sheet needs is passed in one call. primaryCategoryId, templateType
         * and selectedTemplate may be null, and categoryName must not be, although DesignView.init
         * accepts a nullable name. forceUpdate is passed in both places.
         */
        fun updateSelectDesignBottomSheet(orderItem: V2OrderItem, primaryCategoryId: Int?, templateType: String?, selectedTemplate: ProductTemplate?, selectedProduct: IProduct, categoryName: String, forceUpdate: Boolean)
        fun updateSelectProductBottomSheet(products: List<IProduct>, selectedProduct: IProduct, categoryName: String)
        /**
         * The picker reports back only through the three callbacks, because the method returns
         * nothing. onApply receives the chosen photos, and a null selectionLimit is allowed by the
         * type.
         */
        fun launchPhotoPicker(selectionLimit: Int?, preSelectedPhotos: List<Photo>, productTemplateImageRegionConfiguration: ImageRegionConfiguration, onDownLoadStarted: () -> Unit, onDownloadFailed: () -> Unit, onApply: (photos: List<Photo>) -> Unit)
        fun updateTextBottomSheets(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun showTextEditingBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun showSizeBottomSheet(productTemplateTextRegionConfiguration: TextRegionConfiguration)
        fun showProductBottomSheet()
        fun hideProductBottomSheet()
        fun updateThumbnailIndex(index: Int, isInEditMode: Boolean)
        fun updatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>?)
        fun updateAllThumbnails(isInEditMode: Boolean)
        /**
         * The default of null lives in the interface, so callers may leave out the line item and
         * an implementation cannot change that default.
         */
        fun renderComponentImages(item: V2LineItem? = null)
        fun updateThumbnailTextAtIndex(index: Int, textRegionConfig: TextRegionConfiguration)
        fun enableDecrementButton()
        fun disableDecrementButton()
        fun setQuantity(quantity: Int)
        fun updateSaveButtonState(isEnabled: Boolean)
        /**
         * photo is nullable, so implementations must draw thumbnails even when no photo is given.
         */
        fun updateThumbnailView(templatePageConfigurations: List<TemplatePageConfiguration>, orderItem: V2OrderItem, product: IProduct, photo: Photo?)
        fun showPageThumbnails(orderItem: V2OrderItem, product: IProduct, pages: List<TemplatePageConfiguration>)
        fun hidePageThumbnails()
    }

    /**
     * Extends IBasePresenter with this screen's View as its type argument, so a presenter is bound
     * to this contract's view.
     */
    interface Presenter : IBasePresenter<View> {
        /**
         * Edit mode can be changed in two ways, through this var or through updateEditingMode,
         * while isEditing is read-only.
         */
        var inEditMode: Boolean
        val isEditing: Boolean
        fun clearSelectedRegions()
        fun assignNewImageToLineItem(componentImages: List<ComponentImage>, pageConfiguration: TemplatePageConfiguration)
        fun assignCoverImageToLineItem(componentImages: List<ComponentImage>, pageConfiguration: TemplatePageConfiguration)
        fun decreaseQuantity()
        fun increaseQuantity()
        /**
         * The call takes a flag and a region configuration that may be null, so an update can be
         * requested without any particular region.
         */
        fun updateViews(updateDisplayOnly: Boolean, regionConfiguration: ProductTemplateRegionConfiguration?)
        fun updateEditingMode(inEditMode: Boolean)
        val orderItem: V2OrderItem
        val lineItem: V2LineItem?
        val isSaveButtonEnabled: Boolean
        fun setSelectedIndex(index: Int)
        fun addToCart(isProductFirstFlow: Boolean)
        /**
         * resetPageConfigurations lets the caller choose whether the page configurations are
         * rebuilt along with the new photos.
         */
        fun onPhotosUpdated(selectedPhotos: List<Photo>, productTemplateImageRegionConfiguration: ImageRegionConfiguration, resetPageConfigurations: Boolean)
        fun onProductTemplateRegionSelected(productTemplateRegion: ProductTemplateRegion?)
        /**
         * The selected region is a writable property, and onProductTemplateRegionSelected also
         * receives a region, so the selection has two routes in.
         */
        var selectedRegion: ProductTemplateRegion?
        fun updateProductBottomSheet()
        val sdk: PrinticularSDK
        val store: IStore?
        val printService: IPrintService
        val v2Client: IClient
        val baseProductList: List<IProduct>
        val categoryId: String
        val subcategoryId: String?
        fun handleEditTemplateSelected()
        /**
         * The selected product is non-null and writable here, and setSelectedProductItem offers a
         * second way to set it.
         */
        var selectedProduct: IProduct
        fun setSelectedTemplate(productTemplate: ProductTemplate?, forProduct: IProduct?)
        fun setSelectedProductItem(product: IProduct)
        val isPhotoBookProduct: Boolean
        val isRemoteFilterProduct: Boolean
        val isMultiImageProduct: Boolean
        fun updateBookCoverImage()
        fun updateTextOnThumbnailView(textRegionConfig: TextRegionConfiguration)
        /**
         * The call returns Unit, so its result is not a return value, and it can only be called
         * from a coroutine.
         */
        suspend fun getTemplatePages()
        /**
         * The function takes a region that may be null and may return null, so callers must handle
         * a missing configuration.
         */
        fun getRegionConfiguration(productTemplateRegion: ProductTemplateRegion?): ProductTemplateRegionConfiguration?
    }

    /**
     * Binds thumbnail holders by position, with itemCount giving the list length.
     * setTemplatePageConfigurations, setIsInEditMode and setProduct feed the data that bindView
     * draws from.
     */
    interface ThumbnailListPresenter {
        fun bindView(holder: ThumbnailViewHolder, position: Int)
        val itemCount: Int
        fun setTemplatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>)
        fun setIsInEditMode(isInEditMode: Boolean)
        fun setProduct(product: IProduct)
        /**
         * This is an Int. The companion constants supply two values, but the type does not
         * restrict viewType to them.
         */
        val viewType: Int

        /**
         * Because they are const vals in an interface companion, they are compile-time values,
         * read as ThumbnailListPresenter.VIEW_TYPE_SINGLE (0) and VIEW_TYPE_MULTI (1).
         */
        companion object {
            const val VIEW_TYPE_SINGLE = 0
            const val VIEW_TYPE_MULTI = 1
        }
    }

    interface ThumbnailPageListPresenter {
        /**
         * This is a single function-typed property, so assigning a new lambda replaces the
         * previous listener. It receives the item count and the selected index.
         */
        var selectionListener: (itemCount: Int, selectedIndex: Int) -> Unit
        var selectedIndex: Int
        fun bindView(holder: ThumbnailPageViewHolder, position: Int)
        fun setTemplatePageConfigurations(templatePageConfigurations: List<TemplatePageConfiguration>)
        /**
         * Here the count is a function, whereas ThumbnailListPresenter exposes itemCount as a
         * property.
         */
        fun getItemCount(): Int
    }

    interface ThumbnailViewHolder {
        fun updateThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct, photo: Photo?)
        fun unbind()
        fun updateText(textRegionConfig: TextRegionConfiguration)
        fun getPhotoViewSize(): ViewSize
        /**
         * The result is nullable, so callers must cope with no matrix being available.
         */
        fun getImageViewMatrix(): FloatArray?
        fun clearSelectedRegion()
        /**
         * The check needs both the text settings and a ProductTemplateVariant, and it returns a
         * Boolean.
         */
        fun determineIfTextWouldBreachBounds(textRegionSettings: TextRegionSettings, variant: ProductTemplateVariant): Boolean
    }

    interface ThumbnailPageViewHolder {
        fun setName(name: String)
        fun setSelected(selected: Boolean)
        fun bindView(thumbnailViewSettings: ThumbnailViewSettings)
        fun unbind()
        /**
         * The listener is nullable and takes an Int, so passing null is permitted by the
         * signature.
         */
        fun setOnClickListener(onClickListener: ((Int) -> Unit)?)
    }

    /**
     * The presenter attaches to a DesignView through subscribe and detaches through unsubscribe.
     * Its four loading operations are suspend functions.
     */
    interface DesignPresenter {
        fun subscribe(designView: DesignView)
        fun unsubscribe()
        suspend fun getTemplateFilters()
        /**
         * The filters list may be null as well as empty.
         */
        suspend fun setTemplateFilters(filters: List<ProductTemplateGroupTag>?)
        suspend fun getTemplates(forceUpdate: Boolean)
        suspend fun pageTemplates()
    }

    /**
     * Besides the BaseBottomSheet members, the view holds three writable presenter references that
     * the caller sets. These are the screen presenter, the design-list presenter and the
     * filter-list presenter.
     */
    interface DesignView : BaseBottomSheet {
        var presenter: DesignPresenter
        var designListPresenter: DesignListPresenter
        var designFilterListPresenter: DesignFilterListPresenter
        fun updateFilterRecyclerView(isFolded: Boolean)
        fun updateMainView(
            design: ProductTemplate?,
            previouslySelectedDesign: ProductTemplate?,
            forProduct: IProduct?
        )

        /**
         * Here categoryName is nullable, while the View method that forwards these values declares
         * it non-null.
         */
        fun init(orderItem: V2OrderItem, primaryCategoryId: Int?, templateType: String?, selectedTemplate: ProductTemplate?, selectedProduct: IProduct, categoryName: String?, forceUpdate: Boolean)
        fun updateTemplateRecyclerView(templates: List<ProductTemplate>)
        fun hideDesignRecyclerView()
        fun hideFilterRecyclerView()
        fun setUpLoadingDesignSelector()
        fun hideNoDesignView()
        fun showRetryLayout()
        fun hideRetryLayout()
        fun hideHandle()
        fun showHandle()
        fun showFilterRecyclerView()
        fun showDesignRecyclerView()
        /**
         * A TemplateRepository and the current product are passed in with the nullable photo and
         * template, so the selector gets its data from its arguments.
         */
        fun setUpDesignSelector(photo: Photo?, selectedTemplate: ProductTemplate?, isDesignerPrint: Boolean, repository: TemplateRepository, product: IProduct)
        fun showNoDesignView()
    }

    /**
     * bindView and getItemCount both take isLoading, so the count and the binding can differ while
     * loading. The templates are held as nullable entries.
     */
    interface DesignListPresenter {
        fun bindView(holder: DesignItemView, position: Int, isLoading: Boolean)
        fun isGridLayout(): Boolean
        fun setIsGridLayout(isGridLayout: Boolean)
        /**
         * The call returns a Boolean along with setting the product and the nullable design.
         */
        fun setSelectedProduct(product: IProduct, selectedDesign: ProductTemplate?): Boolean
        fun setValidTemplates(templates: List<ProductTemplate?>)
        fun canPage(): Boolean
        val currentValidTemplates: List<ProductTemplate?>
        fun getSelectedDesign(): ProductTemplate?
        fun getItemCount(isLoading: Boolean): Int
        /**
         * The call takes the list and the isDesignerPrint flag, and it returns a list rather than
         * storing it. setValidTemplates, updateValidTemplates and currentValidTemplates handle the
         * stored set.
         */
        fun getValidTemplates(
            isDesignerPrint: Boolean,
            templates: List<ProductTemplate?>
        ): List<ProductTemplate?>

        fun updateValidTemplates()
    }

    interface DesignFilterListPresenter {
        fun bindView(holder: DesignFilterItemView, position: Int)
        /**
         * The property is typed as ArrayList rather than List, so holders of the reference can
         * change the tags in place as well as replace the list.
         */
        var selectedTags: ArrayList<ProductTemplateGroupTag>
        fun getItemCount(): Int
        /**
         * A suspend function that also takes an onUpdate callback, so the caller is notified
         * through the lambda rather than a return value.
         */
        suspend fun updateValidTags(onUpdate: () -> Unit)
    }

    interface DesignFilterItemView {
        fun setName(name: String)
        fun setOnClickListener(action: () -> Unit)
        fun setSelected(selected: Boolean)
    }

    interface DesignItemView {
        /**
         * isUserPhoto accompanies the resource string, so the holder is told which kind of image
         * it is showing.
         */
        fun setImage(resource: String, isUserPhoto: Boolean)
        fun setLoadingImage()
        fun setOnClickListener(unit: () -> Unit)
        fun setSelected(isSelected: Boolean)
        /**
         * template and product are both nullable. setLoadingViewSize is the separate entry point
         * used for the loading state.
         */
        fun setViewSize(template: ProductTemplate?, product: IProduct?, isVertical: Boolean)
        fun setLoadingViewSize()
    }

    /**
     * An image-region bottom sheet exposes a TemplateRegionInformation value along with the
     * BaseBottomSheet members.
     */
    interface EditImageRegionView : BaseBottomSheet {
        val templateRegionInformation: TemplateRegionInformation
        /**
         * Only the first five parameters are required. The others default to false or null, so by
         * default whitespace, photo replacement and filter removal are off and no callbacks are
         * attached. Interface defaults cannot be changed by an override.
         */
        fun init(orderItem: V2OrderItem, product: IProduct, photo: Photo?, imageRegionConfiguration: ImageRegionConfiguration, analyticsTracker: AnalyticsTracker, whiteSpaceEnabled: Boolean = false, replacePhotoEnabled: Boolean = false, onReplacePhotoClicked: (() -> Unit)? = null, removeFilterOptions: Boolean = false, onDoneClicked: (() -> Unit)? = null, frameType: FrameType? = null)
        fun setUpFilterSelector()
        fun onReplaceClicked()
        fun onFlipHorizontallyClicked()
        fun onFlipVerticallyClicked()
        fun updateAndResetView()
        fun onResetClicked()
        fun hideLoading()
        fun setPhoto(photo: Photo?)
        fun showLoading()
        fun onFilterChange(filter: FilterType)
        fun updateFilterList(photo: Photo?)
        fun onCancelClicked()
        fun onDoneClicked(imageRegionConfiguration: ImageRegionConfiguration)
        fun hideRotateButtons()
        fun hideFilterOptions()
        fun showFilterOptions()
        fun showFlipButtons()
        fun showRotateButtons()
        fun hideFlipButtons()
        fun onRotateLeftClicked()
        fun onRotateRightClicked()
        /**
         * isResetting defaults to false, and an override cannot change that default.
         */
        fun updateThumbnailView(thumbnailViewSettings: ThumbnailViewSettings, orderItem: V2OrderItem, product: IProduct, photo: Photo?, isResetting: Boolean = false)
    }

    /**
     * The presenter is attached with subscribe and detached with unsubscribe. product,
     * imageRegionConfiguration, orderItem and frameType are all nullable, so callers must handle
     * their absence.
     */
    interface EditImagePresenter {
        fun subscribe(view: EditImageRegionView)
        var photo: Photo?
        fun saveRegionConfiguration()
        val product: IProduct?
        val imageRegionConfiguration: ImageRegionConfiguration?
        val whiteSpaceEnabled: Boolean
        fun setSelectedFilter(filter: FilterType?)
        fun unsubscribe()
        val orderItem: V2OrderItem?
        val frameType: FrameType?
        fun isEdited(): Boolean
        /**
         * Calling updateView() with no argument passes isResetting = false, and an override cannot
         * alter this.
         */
        fun updateView(isResetting: Boolean = false)
    }

    interface FilterListPresenter {
        fun bindFilterView(holder: ImageFilterView, position: Int)
        val itemCount: Int
        fun setPhoto(photo: Photo?)
        /**
         * The initial selection is given as an index into the filter list.
         */
        fun setInitialSelection(index: Int)
    }

    interface ImageFilterView {
        fun setFilterName(name: Int)
        fun setFilterImage(filterImage: Photo?, filterType: FilterType)
        fun setSelected(selected: Boolean)
        fun setOnClickListener(unit: () -> Unit)
    }

    /**
     * This base is shared by DesignView, EditImageRegionView, ProductView,
     * BaseTextEditingViewHolder and EditTextControlsView. The text sheets that extend
     * BaseTextEditingViewHolder inherit it too.
     */
    interface BaseBottomSheet {
        fun setTitle(title: String)
        fun setLinearLayoutManager()
        fun setGridLayoutManager()
        fun hideBottomSheet()
        fun peekBottomSheet()
        fun halfExpandBottomSheet()
        fun onExpand()
        fun onHalfExpand()
        fun onCollapse()
        fun canBeUpdated(): Boolean
        /**
         * The listener is nullable, so a sheet may have none attached.
         */
        val baseBottomSheetListener: BaseBottomSheetActionListener?
    }

    interface ProductItemView {
        fun setImage(resource: String)
        fun setName(name: String)
        fun setSelected(isSelected: Boolean)
        /**
         * The price is a Double, given with a currency symbol and an optional prefix that may be
         * null.
         */
        fun setPrice(price: Double, currencySymbol: String, pricePrefix: String?)
        fun setOnClickListener(unit: () -> Unit)
    }

    interface ProductListPresenter {
        fun bindProductView(holder: SelectProductViewHolder, position: Int)
        val itemCount: Int
        /**
         * isGrid is writable directly and through setIsGrid, so there are two ways to change the
         * layout flag.
         */
        var isGrid: Boolean
        fun setIsGrid(isGrid: Boolean)
    }

    interface TextColorViewHolder {
        fun setColor(color: String)
        fun setSelected(selected: Boolean)
        fun setOnClickListener(action: () -> Unit)
    }

    interface TextColorListPresenter {
        fun bindColorView(holder: TextColorViewHolder, position: Int)
        val itemCount: Int
    }

    interface TextFontViewHolder {
        fun setFont(fontName: String, fontLocation: String, fontInfo: IFont)
        fun setSelected(selected: Boolean)
        fun setOnClickListener(action: () -> Unit)
    }

    interface TextFontListPresenter {
        fun bindFontView(holder: TextFontViewHolder, position: Int)
        val itemCount: Int
        fun updateAvailableFonts()
    }

    interface ProductView : BaseBottomSheet {
        /**
         * products, selectedProduct and categoryName are required. By default the handle and title
         * are hidden and there is no price prefix.
         */
        fun init(
            products: List<IProduct>,
            selectedProduct: IProduct,
            categoryName: String,
            showHandle: Boolean = false,
            showTitle: Boolean = false,
            pricePrefix: String? = null
        )
    }

    /**
     * This base is shared by EditTextView, EditTextSizeView, EditTextColorView, EditTextFontView
     * and AlignmentControlsView. init supplies the configuration, listener and tracker together,
     * and the listener can also be reassigned later through the var.
     */
    interface BaseTextEditingViewHolder : BaseBottomSheet {
        fun init(
            textRegionConfig: TextRegionConfiguration,
            configListener: DesignActionListeners.TextRegionConfigEditListener,
            analyticsTracker: AnalyticsTracker
        )

        fun onDoneClicked()
        /**
         * Cancel receives a TextRegionConfiguration, while done takes no argument.
         */
        fun onCancelClicked(textRegionConfig: TextRegionConfiguration)
        var listener: DesignActionListeners.TextRegionConfigEditListener
    }

    /**
     * The five click handlers take no arguments. The configuration is supplied once through init.
     */
    interface EditTextControlsView : BaseBottomSheet {
        fun init(
            productTemplateTextRegionConfiguration: TextRegionConfiguration,
            analyticsTracker: AnalyticsTracker
        )

        fun onSizeClicked()
        fun onColorClicked()
        fun onFontClicked()
        fun onTextClicked()
        fun onAlignClicked()
    }

    /**
     * This adds nothing to BaseTextEditingViewHolder and is a distinct type only.
     */
    interface EditTextView : BaseTextEditingViewHolder
    interface EditTextSizeView : BaseTextEditingViewHolder {
        /**
         * The new size is passed as an Int.
         */
        fun onSizeChanged(size: Int)
    }

    interface EditTextColorView : BaseTextEditingViewHolder {
        fun onColorSelected(color: IColor)
    }

    interface EditTextFontView : BaseTextEditingViewHolder {
        fun onFontSelected(font: IFont)
    }

    interface AlignmentControlsView : BaseTextEditingViewHolder {
        /**
         * Each alignment handler receives the configuration directly rather than relying only on
         * the one given to init.
         */
        fun onLeftClicked(textRegionConfig: TextRegionConfiguration)
        fun onCenterClicked(textRegionConfig: TextRegionConfiguration)
        fun onRightClicked(textRegionConfig: TextRegionConfiguration)
    }
}
