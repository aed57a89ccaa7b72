/*
 * Shows an upsell offer for the current order and acts as the view that an UpsellPresenter drives.
 * The presenter is built from the application's order and repository upsell data, then calls back
 * into setters for header and button text and colours, and into thumbnail methods. Those methods
 * size the image views with ConstraintSet ratios, set the frame art's margins and load the photo
 * through Coil in one of three ways: plain, centre-cropped with the print border trimmed, or
 * through a given 3x3 matrix. The presenter is subscribed when the view is created and on each
 * resume, and unsubscribed on pause. A repeating interval bounces the confirm button until the
 * view is destroyed.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.load
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import coil3.toUri
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProductImageFrame
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.databinding.FragmentUpsellBinding
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.UpsellRepository
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.UpsellPresenter
import com.zenvatia.printicularandroid.ui.MyBounceInterpolator
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class UpsellFragment : BaseFragment(), PlaceOrderNewContract.UpsellView {
    private lateinit var binding: FragmentUpsellBinding
    /**
     * Set through setOrderChangingEventListener; invokeUpdate fires it with (false, false), and
     * nothing happens while it is null.
     */
    override var orderChangingEventOccurredListener: ((isComplete: Boolean, isLongRunning: Boolean) -> Unit)? = null

    private lateinit var titleTextView: TextView
    private lateinit var frameImageView: ImageView
    private lateinit var mainImageView: ImageView
    private lateinit var confirmButton: Button
    private lateinit var constraintLayout: ConstraintLayout
    private val compositeDisposable = CompositeDisposable()
    private lateinit var presenter: PlaceOrderNewContract.UpsellPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates with the fragment's own layoutInflater property rather than the inflater
        // argument.
        binding = FragmentUpsellBinding.inflate(layoutInflater, container, false)

        // Views must be bound before the presenter can call back into them, and the presenter must
        // exist before subscribe; the lateinit presenter throws if touched earlier.
        initViews()
        initPresenter()
        presenter.subscribe(this)

        return binding.root
    }

    private fun initViews() {
        titleTextView = binding.textViewTitle
        frameImageView = binding.imageViewFrame
        mainImageView = binding.imageViewUpsell
        confirmButton = binding.buttonConfirm
        constraintLayout = binding.constraintLayout

        // The analytics event is logged only when the application is a PrinticularApplication with
        // a non-null tracker; presenter.upsell() runs on every tap either way.
        confirmButton.setOnClickListener {
            (activity?.application as? PrinticularApplication)?.analyticsTracker?.logEvent(
                AnalyticsInterface.Category.USER_INTERACTION,
                AnalyticsInterface.SubCategory.CART,
                "tap_upsell_ui_confirm_button",
                "1831",
                null
            )
            presenter.upsell()
        }
        // One Animation instance is loaded once and restarted on every interval tick.
        val myAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.button_bounce)
        val interpolator = MyBounceInterpolator(0.2, 20.0)
        myAnim.interpolator = interpolator

        // The first bounce comes 5 seconds after creation and then one every 10 seconds, until
        // onDestroyView clears it.
        compositeDisposable.add(
            Flowable
                .interval(
                    5,
                    10,
                    TimeUnit.SECONDS
                )
                .subscribe {
                    // Flowable.interval emits on a background scheduler, so the animation is
                    // posted to the button's UI thread.
                    confirmButton.post { confirmButton.startAnimation(myAnim) }
                })
    }

    override fun onResume() {
        super.onResume()
        // Pairs with unsubscribe in onPause; updateViews then refreshes the displayed state after
        // each resume.
        presenter.subscribe(this)
        presenter.updateViews()
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() stops the bounce ticks so they no longer touch the destroyed view, but leaves
        // the container reusable for the subscription that initViews adds if the view is
        // recreated.
        compositeDisposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After dispose(), any subscription later added to the container is disposed at once.
        compositeDisposable.dispose()
    }

    fun initPresenter() {
        val order = PrinticularApplication.getPrinticularOrder()

        val printService = order.printService
        val availableServiceProducts = printService.products
        // Products from all line items, with null products dropped and repeats removed by
        // equality.
        val orderAvailableProducts = order.allV2LineItems.mapNotNull {
            it.product
        }.distinct()

        val printServiceSettings = order.printServiceSettings

        val upsellRepository = UpsellRepository()
        // The repository combines the order's region, the products already in the order and the
        // products the print service offers.
        val upsellData = upsellRepository.getUpsellData(
            requireContext(),
            order.selectedRegion,
            orderAvailableProducts,
            availableServiceProducts,
            printService
        )
        presenter =
            UpsellPresenter(
                printServiceSettings,
                order,
                upsellData
            )
    }

    override fun updateViews(
        showErrors: Boolean,
        viewToRequestFocus: Int
    ) {
        // No operation
    }

    /**
     * Both image views get the product's pixel ratio, flipped to match the photo's orientation;
     * missing dimensions become 0. Example: a 1800x1200 product gives "W, 1200:1800" for a
     * portrait photo and "W, 1800:1200" for a landscape one.
     */
    override fun setThumbnailViewSize(
        photo: Photo,
        product: IProduct,
        isProductOrderItem: Boolean
    ) {
        val minWidth: Int
        val maxHeight: Int

        val isPortrait = ImageSizeCalculator().isPortrait(photo)

        if (isPortrait)  {
            minWidth = min(product.getPixelWidth(false)?.toInt() ?: 0, product.getPixelHeight(false)?.toInt() ?: 0)
            maxHeight = max(product.getPixelWidth(false)?.toInt() ?: 0, product.getPixelHeight(false)?.toInt() ?: 0)
        } else {
            minWidth = max(product.getPixelWidth(false)?.toInt() ?: 0, product.getPixelHeight(false)?.toInt() ?: 0)
            maxHeight = min(product.getPixelWidth(false)?.toInt() ?: 0, product.getPixelHeight(false)?.toInt() ?: 0)
        }

        // The "W," prefix makes ConstraintLayout compute the width from the height.
        val dimensionRatio = "W, $minWidth:$maxHeight"
        val constraintSet = ConstraintSet()
        // Cloning copies the current constraints, so applying the set changes only the two ratios.
        constraintSet.clone(constraintLayout)
        constraintSet.setDimensionRatio(mainImageView.id, dimensionRatio)
        constraintSet.setDimensionRatio(frameImageView.id, dimensionRatio)
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * For framed products, the frame view takes the whole frame's ratio and the photo view takes
     * the ratio of the frame's window.
     */
    override fun setThumbnailViewSize(frame: IProductImageFrame) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)

        val frameDimensionRatio = "W, ${frame.width}:${frame.height}"
        val innerImageDimensionRatio = "W, ${frame.window?.width}:${frame.window?.height}"

        constraintSet.setDimensionRatio(frameImageView.id, frameDimensionRatio)
        constraintSet.setDimensionRatio(mainImageView.id, innerImageDimensionRatio)
        constraintSet.applyTo(constraintLayout)
    }

    /**
     * Loads the frame art, then after layout, so that view sizes are known, sets margins on the
     * photo view to sit inside the frame's window. Example: a 1000x800 frame with a window at
     * (100,100) sized 800x600, shown in a 500x400 view, gives a scale of 0.5 and margins of 50 on
     * each side.
     */
    override fun setFrameImage(productImage: IProductImage) {
        frameImageView.load(productImage.url)

        mainImageView.post {
            val frame = productImage.productImageFrame

            val scaleX = frameImageView.width.toDouble() / (frame?.width ?: 0).toDouble()
            val scaleY = frameImageView.height.toDouble() / (frame?.height ?: 0).toDouble()

            val left = (frame?.window?.x ?: 0.0) * scaleX
            val top = (frame?.window?.y ?: 0.0) * scaleY
            // The right and bottom margins are the space left after the window's offset and size,
            // in frame pixels, then scaled to view pixels.
            val right = ((frame?.width ?: 0) - (frame?.window?.x?.toInt() ?: 0) - (frame?.window?.width ?: 0.0)) * scaleX
            val bottom = ((frame?.height ?: 0) - (frame?.window?.y?.toInt() ?: 0) - (frame?.window?.height ?: 0.0)) * scaleY

            (mainImageView.layoutParams as ConstraintLayout.LayoutParams).apply {
                leftMargin = left.toInt()
                topMargin = top.toInt()
                rightMargin = right.toInt()
                bottomMargin = bottom.toInt()
                // Reassigning layoutParams requests a new layout so that the margins take effect.
                mainImageView.layoutParams = this
            }

            mainImageView.invalidate()
        }
    }

    /**
     * Posted so that the view's measured size is known before the thumbnail helpers use it.
     */
    override fun setThumbnailImage(
        orderItem: V2OrderItem,
        oldProduct: IProduct,
        upsellProduct: IProduct,
        autoCropMatrix: FloatArray?
    ) {
        mainImageView.post {
            // Framed products fit the whole image inside the window; otherwise the view
            // centre-crops, or it applies the supplied matrix when one is given.
            mainImageView.scaleType =
                if (upsellProduct.hasFrame() == true) {
                    ImageView.ScaleType.FIT_CENTER
                } else {
                    if (autoCropMatrix == null) {
                        ImageView.ScaleType.CENTER_CROP
                    } else {
                        ImageView.ScaleType.MATRIX
                    }
                }

            // Get the order item's cropped photo.
            val oldLineItem = orderItem.getLineItem(oldProduct)

            // The old line item's cropped thumbnail is reused only when both products share an
            // aspect ratio; otherwise it falls back to the order item's photo for the upsell
            // product.
            val croppedPhoto = if (ProductUtils.hasSameAspectRatio(oldProduct, upsellProduct)) {
                oldLineItem?.croppedPhotoThumbnail?.uri?.toString()
                    ?: orderItem.getPhoto(upsellProduct)?.uri
            } else {
                orderItem.getPhoto(upsellProduct)?.uri
            }

            if (autoCropMatrix == null) {
                showDefaultThumbnail(croppedPhoto.toString(), upsellProduct)
            } else {
                // Elvis binds tighter than ">", so this tests (wrap ?: 0) > 0; products with a
                // positive wrap use the white-canvas drawing path.
                if (upsellProduct.productMetaData?.wrap ?: 0 > 0) {
                    showThumbnailAutoCropWithWrap(
                        croppedPhoto.toString(),
                        autoCropMatrix
                    )
                } else {
                    showThumbnailAutoCrop(
                        croppedPhoto.toString(),
                        autoCropMatrix
                    )
                }
            }
        }
    }

    /**
     * Loads the image oversized by the product's wrap border, converted to view pixels, and then
     * trims that border off. Example: a 600x400 view and a 3000x2000 product with wrap 100 give a
     * ratio of 400/2000 = 0.2 and a border of 20; the image is requested at 640x440 and trimmed
     * back to 600x400.
     */
    private fun showDefaultThumbnail(resource: String, product: IProduct) {
        val size =
            if (mainImageView.measuredHeight < mainImageView.measuredWidth) {
                mainImageView.measuredHeight
            } else {
                mainImageView.measuredWidth
            }

        // The product's smaller pixel side, which is compared with the view's smaller side; a
        // missing value counts as 0 in the comparison and as 1.0 when chosen.
        val printMinDimension =
            if ((product.getPixelHeight(false)?.toInt() ?: 0) <
                (product.getPixelWidth(false)?.toInt() ?: 0)
            ) {
                product.getPixelHeight(false)?.toDouble() ?: 1.0
            } else {
                product.getPixelWidth(false)?.toDouble() ?: 1.0
            }

        // View pixels per print pixel, as a Double because printMinDimension is one.
        val ratio = size / printMinDimension

        val printBorder = ((product.productMetaData?.wrap ?: 0) * ratio).toInt()

        val scaleWidth = mainImageView.measuredWidth + (printBorder * 2)
        val scaleHeight = mainImageView.measuredHeight + (printBorder * 2)

        // We're handling the cropping ourselves, so use a CENTER_CROP ScaleType.
        mainImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        mainImageView.load(resource) {
            size(scaleWidth, scaleHeight)
        }
        // A second request with a custom target, so the result can be post-processed into a bitmap
        // before it is shown.
        val request = ImageRequest.Builder(requireContext())
            .data(resource)
            .size(scaleWidth, scaleHeight)
            .target(
                onStart = { placeholder ->
                    mainImageView.load(placeholder)
                },
                onError = {
                    mainImageView.load(it)
                },
                onSuccess = { resultDrawable ->
                    var finalBitmap = resultDrawable.toBitmap(scaleWidth, scaleHeight)

                    // Trim the print border off every side.
                    if (printBorder > 0) {
                        // The sub-bitmap starts printBorder pixels in from the top-left and is
                        // 2*printBorder smaller in each dimension.
                        finalBitmap = Bitmap.createBitmap(
                            finalBitmap,
                            printBorder,
                            printBorder,
                            finalBitmap.width - (printBorder * 2),
                            finalBitmap.height - (printBorder * 2)
                        )
                    }

                    mainImageView.setImageBitmap(finalBitmap)
                }
            )
            .build()
        // The singleton loader runs the request asynchronously; the target callbacks update the
        // view when it finishes.
        SingletonImageLoader.get(requireContext()).enqueue(request)
    }

    /**
     * For wrapped products, draws the photo through the matrix onto a white bitmap the size of the
     * view, so any area the mapped photo leaves uncovered stays white.
     */
    private fun showThumbnailAutoCropWithWrap(
        resource: String,
        autoCropMatrix: FloatArray
    ) {
        // Hardware bitmaps cannot be drawn onto a software Canvas, so hardware decoding is turned
        // off for this request.
        val request = ImageRequest.Builder(requireContext())
            .data(resource)
            .allowHardware(false)
            .target(
                onStart = { placeholder ->
                    mainImageView.load(placeholder)
                },
                onError = {
                    mainImageView.load(it)
                },
                onSuccess = { result ->
                    val resultDrawable = result.asDrawable(mainImageView.resources)
                    if (resultDrawable is BitmapDrawable) {
                        // Only BitmapDrawable results are drawn; any other result leaves whatever
                        // the view showed at start.
                        resultDrawable.bitmap?.let { bitmap ->
                            // Draw the cropped image onto a white canvas the size of the view.
                            val colorBitmap =
                                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                            colorBitmap.setPixel(0, 0, Color.WHITE)

                            // Scaling a single white pixel up to the view's measured size yields a
                            // white bitmap of that size.
                            val canvasBitmap =
                                Bitmap.createScaledBitmap(
                                    colorBitmap,
                                    mainImageView.measuredWidth,
                                    mainImageView.measuredHeight,
                                    true
                                )

                            Canvas(canvasBitmap).also {
                                val customMatrix = Matrix().apply {
                                    // Matrix.setValues reads nine values as a row-major 3x3
                                    // matrix, so autoCropMatrix must have at least nine entries.
                                    setValues(autoCropMatrix)
                                }
                                // The matrix maps source bitmap pixels into view coordinates on
                                // the white canvas.
                                it.drawBitmap(bitmap, customMatrix, null)
                            }
                            mainImageView.setImageBitmap(canvasBitmap)
                        }
                    }
                }
            )
            .build()
        SingletonImageLoader.get(mainImageView.context).enqueue(request)
    }


    /**
     * Without a wrap, the matrix is applied by the ImageView itself and the loaded drawable is
     * shown unchanged.
     */
    private fun showThumbnailAutoCrop(
        resource: String,
        autoCropMatrix: FloatArray
    ) {
        val customMatrix = Matrix().apply {
            setValues(autoCropMatrix)
        }
        // imageMatrix takes effect only with ScaleType.MATRIX, which setThumbnailImage picks
        // whenever a matrix is given.
        mainImageView.imageMatrix = customMatrix

        val request = ImageRequest.Builder(requireContext())
            .data(resource.toUri())
            .target(
                onStart = { placeholder ->
                    mainImageView.load(placeholder)
                },
                onError = {
                    mainImageView.load(it)
                },
                onSuccess = { resultDrawable ->
                    mainImageView.load(resultDrawable)
                }
            )
            .build()
        SingletonImageLoader.get(mainImageView.context).enqueue(request)
    }

    override fun setHeaderText(text: String) {
        titleTextView.text = text
    }

    /**
     * String-resource overloads resolve the text in the fragment's context and delegate to the
     * String versions.
     */
    override fun setHeaderText(@StringRes stringRes: Int) = setHeaderText(getString(stringRes))

    override fun setButtonText(buttonText: String) {
        confirmButton.text = buttonText
    }

    override fun setButtonText(@StringRes stringRes: Int) {
        val buttonString = getString(stringRes)
        setButtonText(buttonString)
    }

    override fun setButtonColor(@ColorRes colorRes: Int) {
        // Resolves the colour resource against the current context and tints the button background
        // rather than replacing it.
        ViewCompat.setBackgroundTintList(
            confirmButton,
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), colorRes))
        )
    }

    override fun setButtonTextColor(@ColorRes colorRes: Int) {
        confirmButton.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
    }

    /**
     * Stores the presenter's callback; invokeUpdate reports a change that is neither complete nor
     * long-running.
     */
    override fun setOrderChangingEventListener(unit: (isComplete: Boolean, isLongRunning: Boolean) -> Unit) {
        orderChangingEventOccurredListener = unit
    }

    override fun invokeUpdate() {
        orderChangingEventOccurredListener?.invoke(false, false)
    }
}
