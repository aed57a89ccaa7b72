/*
 * Shows a one-column grid of sticker and gift products, and each tap sends the product to the host
 * activity's add-to-cart processor and toggles its tick mark. Product lists arrive as RxJava
 * notifications on a processor held by the application: the fragment subscribes when its view is
 * created and also pushes its own lists into that processor. An error notification or an empty or
 * null list shows a retry layout. The retry button fetches the client for the current country
 * before pushing the product list again. The last shown list is cached so that a restarted
 * fragment can emit it again.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.FragmentProductPageBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.ui.GridSpacingItemDecoration
import com.zenvatia.printicularandroid.ui.ItemClickSupport
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.FixedProductUtils
import com.zenvatia.printicularandroid.util.ScreenUtils
import io.reactivex.Notification
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.PublishProcessor
import kotlinx.coroutines.launch

class ProductGridFragment : BaseFragment(), SourceTabChanger {

    private lateinit var constraintLayoutRetry: ConstraintLayout
    private lateinit var frameLayoutProgress: FrameLayout
    private lateinit var buttonRetry: Button
    private lateinit var sourceType: EnumSourceType
    private lateinit var productTags: String

    /**
     * Holds the processor subscription; it is cleared when the view is destroyed so a recreated
     * view does not add a second live subscriber.
     */
    private val mCompositeDisposable = CompositeDisposable()
    private val DEFAULT_THUMBNAIL_COLUMN_COUNT = 1
    /**
     * Spacing between grid cells in dp; it is converted to pixels before being given to the item
     * decoration.
     */
    private val GRID_SPACING = 2f

    private lateinit var binding: FragmentProductPageBinding
    private lateinit var rvThumbnails: RecyclerView
    lateinit var productRvAdapter: ProductRvAdapter
    private lateinit var productListPublishProcessor: PublishProcessor<Notification<List<IProduct>>>
    /**
     * Cache of the list currently shown. Click positions index into this list, so it must stay the
     * same list the adapter was given.
     */
    private var productList: List<IProduct> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or wrongly typed argument makes these casts throw, so the fragment must be
        // built through newInstance.
        sourceType = requireArguments().get(KEY_SOURCE_TYPE) as EnumSourceType
        productTags = requireArguments().get(KEY_PRODUCT_TAGS) as String
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentProductPageBinding.inflate(inflater, container, false)
        rvThumbnails = binding.rvThumbnails
        constraintLayoutRetry = binding.clRetry
        frameLayoutProgress = binding.flProgress
        buttonRetry = binding.btnRetry
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every current subscriber of this application-wide processor receives what is pushed into
        // it. Because it is a publish processor, values emitted before the subscription below are
        // not replayed.
        productListPublishProcessor = (context?.applicationContext as PrinticularApplication).mProductProcessor
        productRvAdapter = ProductRvAdapter(productList, PrinticularApplication.getPrinticularOrder().v2OrderItems)
        rvThumbnails.adapter = productRvAdapter
        // The column count is read from one method for both the layout manager and the spacing
        // decoration, so the two stay in step.
        rvThumbnails.layoutManager = GridLayoutManager(context, getThumbnailColumnCount())
        rvThumbnails.setHasFixedSize(true)
        rvThumbnails.addItemDecoration(
            GridSpacingItemDecoration(
                getThumbnailColumnCount(),
                ScreenUtils.getPxFormDp(requireContext(), GRID_SPACING),
                false
            )
        )

        productListPublishProcessor.toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Notification<List<IProduct>>> {
                override fun onSubscribe(d: Disposable) {
                    mCompositeDisposable.add(d)
                }

                // The error check comes first because an error notification carries no value. A
                // null or empty value is treated like a failed load.
                override fun onNext(productsNotification: Notification<List<IProduct>>) {
                    val productList = productsNotification.value
                    if (productsNotification.isOnError) {
                        handleGettingProductError(productsNotification.error)
                        return
                    }
                    if (productList != null && productList.isNotEmpty()) {
                        showProductList(productList)
                    } else {
                        handleProductEmpty()
                    }
                }

                override fun onError(e: Throwable) {
                    handleGettingProductError(e)
                }

                override fun onComplete() {

                }
            })

        // Add items to shopping cart
        ItemClickSupport.addTo(rvThumbnails).setOnItemClickListener { _, position, v ->
            val product = productList[position]
            (activity as AddPhotosActivity?)!!.addToCartPublishProcessor.onNext(product)

            // The toggle uses INVISIBLE rather than GONE, so the item keeps its layout space
            // whether it is ticked or not.
            val tick = v.findViewById<ImageView>(R.id.iv_tick)
            tick.visibility.also {
                if (it == View.VISIBLE) View.INVISIBLE.also { tick.visibility = it }
                else View.VISIBLE.also { tick.visibility = it }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Show progress when just opened
        showProgress()
        // Progress is shown first; a non-empty cache is then re-emitted through the processor, so
        // showProductList hides the progress again. Posting to the view's queue runs the emission
        // after this callback returns.
        productRvAdapter.notifyDataSetChanged()
        if (productList.isNotEmpty()) {
            rvThumbnails.post { productListPublishProcessor.onNext(Notification.createOnNext(productList)) }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs only while no list is cached. The list from getProduct() goes through onNext;
        // an empty one reaches handleProductEmpty, which shows the retry layout.
        if (productList.isEmpty()) {
            // The context check keeps the emission from running while the fragment is detached.
            if (context != null) {
                productListPublishProcessor.onNext(Notification.createOnNext(getProduct()))
            }
        }

    }

    override fun changeSource(sourceType: EnumSourceType) {
        (activity as? SourceTabChanger)?.changeSource(sourceType)
    }

    private fun getProduct(): List<IProduct> {
        // Reading sourceType fails fast if the arguments were never read
        sourceType
        val order = PrinticularApplication.getPrinticularOrder()
        // Sticker products come first, followed by gift products. For example, 3 stickers and 2
        // gifts give grid positions 0 to 2 for stickers and 3 to 4 for gifts.
        return FixedProductUtils.getStickerProducts(order) + FixedProductUtils.getGiftProducts(order)
    }

    private fun showProductList(productList: List<IProduct>) {
        hideProgress()
        hideRetryLayout()
        // The list is stored before the adapter is updated, so a tap on the refreshed grid looks
        // up the same list.
        this.productList = productList
        productRvAdapter.updateList(this.productList)
    }

    private fun handleProductEmpty() {
        hideProgress()
        displayRetryLayout()
    }

    /**
     * The error may be null, because a notification's error is nullable. The log call still runs
     * in that case, receiving a null message.
     */
    fun handleGettingProductError(e: Throwable?) {
        e?.printStackTrace()
        hideProgress()
        displayRetryLayout()
        logError("loading_product_failed", "ProductGridFragment: $sourceType", null, null, e?.message)
    }

    private fun displayRetryLayout() {
        constraintLayoutRetry.visibility = View.VISIBLE
        // The listener is set again each time the layout is shown, replacing the previous one.
        buttonRetry.setOnClickListener { v ->
            if (isNetworkAvailable(v.context)) {
                showProgress()
                // The context and country are read on the calling thread before the coroutine
                // starts.
                val context: Context = requireContext()
                val country: CountrySettings = context.getCurrentCountry()
                launch {
                    try {
                        // The third argument is a comma-separated string passed as it stands.
                        getSdk().getClientByCountry(
                            country.countryInfo.slug,
                            country.countryInfo.countryCode,
                            "null," +
                                    "template-card," +
                                    "photo-book," +
                                    "photo-book-client-supplied-cover," +
                                    "photo-book-window-cover," +
                                    "t-mobile," +
                                    "templated-retro-print," +
                                    "zombie," +
                                    "ai-transform",
                        )?.let {
                           // The client is stored on the shared order before the list is emitted,
                           // because getProduct builds its lists from that order. A null client
                           // ends in the empty-list path instead.
                           PrinticularApplication.getPrinticularOrder().client = it
                           productListPublishProcessor.onNext(Notification.createOnNext(getProduct()))
                        } ?: handleProductEmpty()
                    } catch (error: PrinticularSdkError) {
                        handleGettingProductError(error)
                        ErrorUtils.displaySnackBar(getContext(), v, error.msg)
                    }
                }
            } else {
                ErrorUtils.displaySnackBar(v, R.string.ncd_title)
            }
        }
    }

    private fun hideRetryLayout() {
        constraintLayoutRetry.visibility = View.GONE
    }

    private fun showProgress() {
        frameLayoutProgress.visibility = View.VISIBLE
        // Hiding the retry layout here keeps progress and retry from being visible at the same
        // time.
        hideRetryLayout()
    }

    private fun hideProgress() {
        frameLayoutProgress.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the held subscription but leaves the composite usable for the next
        // onViewCreated, whereas dispose would dispose anything added later at once.
        mCompositeDisposable.clear()
    }

    private fun getThumbnailColumnCount(): Int =
            DEFAULT_THUMBNAIL_COLUMN_COUNT

companion object{

    const val KEY_SOURCE_TYPE = "ProductGridFragment.KEY_SOURCE_TYPE"
    const val KEY_PRODUCT_TAGS = "ProductGridFragment.KEY_PRODUCT_TAG"

    /**
     * Both values are stored as Serializable extras under the keys that onCreate reads back.
     */
    fun newInstance(sourceType: EnumSourceType, productTagArray: String): ProductGridFragment {
        val args = Bundle()
        args.putSerializable(KEY_SOURCE_TYPE, sourceType)
        args.putSerializable(KEY_PRODUCT_TAGS, productTagArray)
        val fragment = ProductGridFragment()
        fragment.setArguments(args)
        return fragment
    }
}

}
