/*
 * Builds the cart from photos and products the user taps, reading and changing the order's v2
 * order item list directly; after each change updateCart refreshes the strip, the count, the
 * photo-grid ticks and the menu. In the default flow each photo becomes its own
 * PhotoFirstOrderItem, and each fixed product becomes one with a single line item. With a product
 * chosen beforehand, photos go into the first line item of one ProductFirstOrderItem instead.
 * Remote photos are copied to the device when added, and the next screen waits for those copies.
 * Tab fragments are created on first use, then only hidden and shown.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.google.android.material.tabs.TabLayout
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ActivityAddPhotosBinding
import com.zenvatia.printicularandroid.model.CategoryFlow
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.screen.PhotoKitActivity
import com.zenvatia.printicularandroid.screen.addphotos.viewmodel.AddPhotosViewModel
import com.zenvatia.printicularandroid.screen.bookedit.view.PhotoBookEditActivity
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity
import com.zenvatia.printicularandroid.util.FixedProductUtils
import com.zenvatia.printicularandroid.util.GeneralUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Adding photos: one tab per photo source (device gallery, Google Photos, designer prints) and,
 * when the print service sells them, a tab of fixed products. Tapping a photo puts it into the
 * order or takes it out again; the strip at the bottom shows what is in the order.
 */
class AddPhotosActivity : PhotoKitActivity(), SourceTabChanger {

    /**
     * Fixed products tapped in the product grid; each one is added to the order.
     */
    val addToCartPublishProcessor: PublishProcessor<IProduct> = PublishProcessor.create()

    private lateinit var binding: ActivityAddPhotosBinding
    private lateinit var cartRvAdapter: CartRvAdapter
    private val viewModel: AddPhotosViewModel by viewModels()
    private val disposables = CompositeDisposable()
    /**
     * One entry per tab, in tab order, with null standing for the products tab, so a tab position
     * indexes this list directly.
     */
    private val tabSources = mutableListOf<EnumSourceType?>()

    override fun getAnalyticsName(): String = "AddPhotosScreen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddPhotosBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // When the activity is already finishing, the rest of setup is skipped and cartRvAdapter
        // stays uninitialised, which onPrepareOptionsMenu checks for.
        if (isFinishing) return

        // Runs before the cart adapter and the tabs are set up, so both see the order item of a
        // preselected product from the start.
        startOrderForSelectedProduct()

        cartRvAdapter = CartRvAdapter(sPrinticularOrder.v2OrderItems, { position -> onCartItemClick(position) }, getCategoryFlow())
        binding.rvCart.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvCart.adapter = cartRvAdapter
        updateCart()

        initTabs()

        // Taps in the product grid arrive on this processor. Observing on the main thread lets
        // addProductToCart touch views, and onDestroy drops the subscription.
        disposables.add(addToCartPublishProcessor
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { product -> addProductToCart(product) })
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * A product chosen before this screen (photo books, calendars) gets one order item whose
     * line item collects the photos.
     */
    private fun startOrderForSelectedProduct() {
        val product = sPrinticularOrder.selectedProduct ?: return
        if (getCategoryFlow() == CategoryFlow.DEFAULT) return
        // An existing first item that already has a line item with this product's id is kept with
        // its photos; otherwise the whole order is replaced by one new item.
        val existing = sPrinticularOrder.v2OrderItems.firstOrNull()
        if (existing is ProductFirstOrderItem && existing.getLineItem(product) != null) return
        sPrinticularOrder.v2OrderItems.clear()
        sPrinticularOrder.v2OrderItems.add(ProductFirstOrderItem(product))
    }

    /**
     * The category flow only matters with a selected product; without one it is always DEFAULT.
     */
    private fun getCategoryFlow(): CategoryFlow =
        if (sPrinticularOrder.selectedProduct != null) GeneralUtils.getSelectedCategoryFlow(this) else CategoryFlow.DEFAULT

    private fun initTabs() {
        // The print service id is parsed as an integer and looked up among the edible-print
        // delivery ids. A missing or non-numeric id gives null, which is not in the list, so that
        // service counts as not edible.
        val isEdiblePrintService = sPrinticularOrder.printService?.id?.toIntOrNull() in listOf(
            BuildConfig.EDIBLE_PRINTS_US_DELIVERY, BuildConfig.EDIBLE_PRINTS_UK_DELIVERY,
            BuildConfig.EDIBLE_PRINTS_CA_DELIVERY, BuildConfig.EDIBLE_PRINTS_NZ_DELIVERY
        )
        // LOCAL is always kept. Any other source is kept only when being COOKIE_DESIGNS matches
        // the edible check. So for an edible service the tabs are at most LOCAL and
        // COOKIE_DESIGNS, and for any other service cookie designs are dropped.
        EnumSourceType.getSourceTypes(this)
            .filter { (it == EnumSourceType.COOKIE_DESIGNS) == isEdiblePrintService || it == EnumSourceType.LOCAL }
            .forEach { tabSources.add(it) }
        // The products tab comes last, and only in the default flow when there are sticker or gift
        // products.
        if (getCategoryFlow() == CategoryFlow.DEFAULT &&
            (FixedProductUtils.getStickerProducts(sPrinticularOrder) + FixedProductUtils.getGiftProducts(sPrinticularOrder)).isNotEmpty()
        ) {
            tabSources.add(null)
        }
        // Tabs are added unselected. Selecting the first tab after the listener is registered then
        // shows its fragment through that listener.
        tabSources.forEach { sourceType ->
            binding.tabLayoutSources.addTab(binding.tabLayoutSources.newTab().setText(getTabTitle(sourceType)), false)
        }
        binding.tabLayoutSources.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showSource(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        binding.tabLayoutSources.getTabAt(0)?.select()
    }

    private fun getTabTitle(sourceType: EnumSourceType?): Int = when (sourceType) {
        EnumSourceType.LOCAL -> R.string.add_photos_tab_local
        EnumSourceType.GOOGLE_PHOTOS -> R.string.add_photos_tab_google_photos
        EnumSourceType.WALL_ART -> R.string.add_photos_tab_wall_art
        EnumSourceType.COOKIE_DESIGNS -> R.string.add_photos_tab_cookie_designs
        null -> R.string.add_photos_tab_products
    }

    private fun showSource(position: Int) {
        val sourceType = tabSources[position]
        // Source fragments are tagged with the enum name and the products fragment with
        // TAG_PRODUCTS, so each is found again on later visits.
        val tag = sourceType?.name ?: TAG_PRODUCTS
        val transaction = supportFragmentManager.beginTransaction()
        // All fragments are hidden first and the wanted one is shown, or created on its first
        // visit, so each tab's fragment keeps its state while others are shown.
        supportFragmentManager.fragments.forEach { transaction.hide(it) }
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            transaction.show(fragment)
        } else {
            transaction.add(R.id.fl_fragment_container, createFragment(sourceType), tag)
        }
        // commitNow makes the fragment findable by its tag at once. The menu refresh then shows
        // the filter only on the designer prints tab.
        transaction.commitNow()
        invalidateOptionsMenu()
    }

    private fun createFragment(sourceType: EnumSourceType?): Fragment = when (sourceType) {
        null -> ProductGridFragment.newInstance(tabSources.firstNotNullOf { it }, BuildConfig.PRODUCT_TAG)
        EnumSourceType.LOCAL -> PhotoGridFragment.newInstance(sourceType)
        else -> PhotoGridNetAlbumFragment.newInstance(sourceType)
    }

    override fun changeSource(sourceType: EnumSourceType) {
        // A source without a tab gives -1 and is ignored.
        val position = tabSources.indexOf(sourceType)
        if (position >= 0) binding.tabLayoutSources.getTabAt(position)?.select()
    }

    /**
     * Puts the photo into the order, or takes it out when it is there already.
     */
    fun onPhotoSelected(photo: Photo) {
        val orderItems = sPrinticularOrder.v2OrderItems
        // Photos go into the book's first line item only in a product flow whose first order item
        // is product-first; in every other case each photo is its own order item.
        val bookItem = orderItems.firstOrNull() as? ProductFirstOrderItem
        if (getCategoryFlow() != CategoryFlow.DEFAULT && bookItem != null) {
            val lineItem = bookItem.lineItems.first()
            if (lineItem.photos.contains(photo)) {
                lineItem.photos.remove(photo)
                removeItemFromDownloadQueue(photo)
            } else if (lineItem.photos.size < getMaxPhotoCountForBook()) {
                lineItem.addPhoto(photo)
                downloadIfRemote(photo)
            } else {
                showErrorMessage(R.string.add_photos_limit_reached, getMaxPhotoCountForBook().toString())
            }
        } else {
            // Matching uses GeneralUtils.isTheSamePhoto on photo-first items only, so tapping a
            // photo already in the order removes that item and drops its queued download.
            val existing = orderItems.firstOrNull { it is PhotoFirstOrderItem && GeneralUtils.isTheSamePhoto(photo, it) }
            if (existing != null) {
                orderItems.remove(existing)
                removeItemFromDownloadQueue(photo)
            } else {
                orderItems.add(PhotoFirstOrderItem(photo))
                downloadIfRemote(photo)
            }
        }
        updateCart()
    }

    /**
     * A user's photo from an online source is uploaded from a copy on the device (a Google photo's
     * address is not sent with the order), so the copy is made as soon as the photo is added.
     * Designer prints are sent by their template's address.
     */
    private fun downloadIfRemote(photo: Photo) {
        if (photo.isRemoteImage && photo !is DesignerPrintsPhoto) downloadFullImageToDisk(photo)
    }

    private fun getMaxPhotoCountForBook(): Int =
        getMaximumPhotoCountForSelectedProduct(listOfNotNull(sPrinticularOrder.selectedProduct))

    /**
     * A fixed product needs no photo of the user: its order item shows the product's feature image
     * and holds one line item of the product.
     */
    private fun addProductToCart(product: IProduct) {
        // The first product image marked as the feature gives the thumbnail; without one the Uri
        // is null.
        val imageUri = product.productImages
            ?.firstOrNull { it.productImageMetaData?.isFeature == true }?.url?.let { Uri.parse(it) }
        // The photo id is FIXED_PRODUCT_PREFIX plus the product id, so adding the same product
        // twice gives two order items whose photos share an id.
        val photo = Photo(FIXED_PRODUCT_PREFIX + product.id, imageUri, imageUri, SourceTypeEnum.PRINTICULAR_SERVER, "image/png")
        val orderItem = PhotoFirstOrderItem(photo)
        orderItem.addLineItem(V2LineItem(product))
        sPrinticularOrder.v2OrderItems.add(orderItem)
        tracker.logAddToCart(product)
        updateCart()
    }

    private fun onCartItemClick(position: Int) {
        // In a product flow the position is used as an index into the first line item's photos,
        // and the tap toggles that photo off through onPhotoSelected; a position beyond them does
        // nothing.
        if (getCategoryFlow() != CategoryFlow.DEFAULT) {
            val photos = (sPrinticularOrder.v2OrderItems.firstOrNull() as? ProductFirstOrderItem)?.lineItems?.first()?.photos
            photos?.getOrNull(position)?.let { onPhotoSelected(it) }
        } else {
            (sPrinticularOrder.v2OrderItems.removeAt(position) as? PhotoFirstOrderItem)?.let { removeItemFromDownloadQueue(it.originalPhoto) }
            updateCart()
        }
    }

    /**
     * Refreshes the cart strip and the count, and the ticks of the photo pages.
     */
    fun updateCart() {
        val orderItems = sPrinticularOrder.v2OrderItems
        cartRvAdapter.updateList(orderItems)
        // The count comes from the adapter after updateList, so it matches what the strip holds.
        val count = cartRvAdapter.itemCount
        binding.tvCartCount.text = resources.getQuantityString(R.plurals.add_photos_cart_count, count, count)
        binding.llCart.visibility = if (count > 0) View.VISIBLE else View.GONE
        // Only PhotoGridFragment instances refresh their ticks; fragments of other tabs are
        // skipped.
        supportFragmentManager.fragments.forEach { (it as? PhotoGridFragment)?.refreshSelection() }
        invalidateOptionsMenu()
    }

    /**
     * On to the sizes of the photos, or to the photo book editor once the book has its minimum.
     */
    private fun goToNextScreen() {
        // Photos still being copied are waited for; those that failed are tried again first.
        if (getDownloadQueueSize() > 0) {
            retryDownloads()
            showLoading(null)
            // The check repeats every DOWNLOAD_CHECK_MILLIS (200 ms) until no copy is running. A
            // queue that is still not empty then counts as failed; an empty queue re-enters
            // goToNextScreen, which now passes this check.
            launch {
                while (isDownloadingRemoteImages()) delay(DOWNLOAD_CHECK_MILLIS)
                hideLoading()
                if (getDownloadQueueSize() > 0) showErrorMessage(R.string.add_photos_load_failed) else goToNextScreen()
            }
            return
        }
        if (getCategoryFlow() == CategoryFlow.PHOTO_BOOKS) {
            // The count compared with the minimum is the adapter's item count, so the book must
            // hold at least that many photos before the editor opens.
            val minimum = getMinimumPhotoCountForSelectedProduct(listOfNotNull(sPrinticularOrder.selectedProduct))
            if (cartRvAdapter.itemCount < minimum) {
                showErrorMessage(R.string.add_photos_minimum, minimum.toString())
                return
            }
            startActivity(PhotoBookEditActivity.getIntent(this, 0, 0))
        } else {
            startActivity(Intent(this, ChooseSizeActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_photos, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val position = binding.tabLayoutSources.selectedTabPosition
        // The position is -1 when no tab is selected; the check hides the filter then instead of
        // indexing the list.
        menu.findItem(R.id.action_wall_art_filter)?.isVisible =
            position >= 0 && tabSources[position] == EnumSourceType.WALL_ART
        // Next appears only once the cart holds something. The isInitialized check covers a menu
        // built when onCreate stopped early.
        menu.findItem(R.id.action_next)?.isVisible = ::cartRvAdapter.isInitialized && cartRvAdapter.itemCount > 0
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_wall_art_filter -> showWallArtFilterDialog()
            R.id.action_next -> goToNextScreen()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Offers the categories of the designer prints shown so far; the ratio of a product chosen
     * before this screen narrows the designs too.
     */
    private fun showWallArtFilterDialog() {
        val fragment = supportFragmentManager.findFragmentByTag(EnumSourceType.WALL_ART.name) as? PhotoGridFragment
        // Only designer prints already loaded in the designer prints grid give categories, each
        // name once, in first-seen order.
        val categories = fragment?.loadedPhotos.orEmpty()
            .filterIsInstance<DesignerPrintsPhoto>()
            .flatMap { photo -> photo.templateCategories.mapNotNull { it.category?.name } }
            .distinct()
        // "All" sits at index 0, so a picked position maps to categories[position - 1], and 0
        // passes no category.
        val items = listOf(getString(R.string.add_photos_filter_all)) + categories
        // Without a selected product, or one with no ratio, an empty ratio list is passed.
        val ratios = sPrinticularOrder.selectedProduct?.productRatio?.let { listOf(it.toString()) } ?: emptyList()
        MaterialDialog.Builder(this)
            .title(R.string.add_photos_filter_title)
            .items(items)
            .itemsCallback { _, _, position, _ ->
                viewModel.setWallArtFilter(ratios, if (position == 0) null else categories[position - 1])
            }
            .show()
    }

    companion object {
        /**
         * Tag for the products fragment, which has no source type to take a name from.
         */
        private const val TAG_PRODUCTS = "PRODUCTS"
        private const val FIXED_PRODUCT_PREFIX = "product_"
        private const val DOWNLOAD_CHECK_MILLIS = 200L
    }
}
