package com.zenvatia.printicularandroid.screen

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import com.fasterxml.jackson.databind.JsonNode
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.tabs.TabLayout
import com.stripe.android.view.CardInputWidget
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity
import com.zenvatia.printicularandroid.screen.confirmation.ConfirmationActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.screen.placeordernew.view.UpsellFragment
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchActivityKotlin
import com.zenvatia.printicularandroid.service.workmanger.UploadWorker
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.backend.BackendStub
import java.io.File
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Checkout from the first screen with photos in the cart, against the backend stand-in: the
 * place-order screen, store search, pay in store with render/upload and the posted order, the
 * confirmation, and a declined card.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CheckoutTest {
    companion object {
        private lateinit var backend: BackendStub

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = BackendStub.start()
            System.setProperty("printicular.backend", backend.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend.stop()
            System.clearProperty("printicular.backend")
        }
    }

    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        driver = AppDriver()
        PrinticularSDK::class.java.getDeclaredField("sPrinticularSDK").apply { isAccessible = true }.set(null, null)
        UserAccountSdk::class.java.getDeclaredField("sdk").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            driver.app, Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build()
        )
        PrinticularApplication.restorePrinticularOrder(null)
        backend.setIpCountry("US", "United States")
        // a device on a network with internet access
        val connectivityManager = driver.app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /**
     * From the launcher to the place-order screen: two photos in the cart (2 x 4x6, 1 x 5x7 of the
     * region's pickup service), then the cart's checkout, picking pay in store when asked.
     */
    private fun openPlaceOrderWithPhotos(paymentMethod: String) {
        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity && driver.screenTexts().contains("[Canvas]") }
        val order = PrinticularApplication.getPrinticularOrder()
        order.printService = order.selectedRegion.defaultPickupPrintService.printService
        val products = order.printService.products!!
        listOf("PRINT-4X6" to 2, "PRINT-5X7" to 1).forEachIndexed { index, (code, quantity) ->
            val item = PhotoFirstOrderItem(localPhoto(index))
            item.addLineItem(V2LineItem(products.first { it.productCode == code }).apply { this.quantity = quantity })
            order.v2OrderItems.add(item)
        }
        (driver.top as BaseActivityKotlin).checkPaymentMethodAvailability()
        driver.runUntil { driver.dialog() != null }
        // Rotated with the sheet open: no sheet without methods is left; asked again, the sheet lists them.
        driver.recreateTop()
        driver.runFor(200)
        assertNull(driver.dialog())
        (driver.top as BaseActivityKotlin).checkPaymentMethodAvailability()
        driver.runUntil { driver.dialog() != null }
        driver.click(paymentMethod)
        driver.runUntil { driver.top is PlaceOrderNewActivity && driver.screenTexts().any { it.startsWith("Ready for pickup") } }
    }

    private fun localPhoto(index: Int): Photo {
        val file = File(driver.app.filesDir, "checkout$index.jpg").apply { writeBytes(ByteArray(4096) { (it * (index + 3)).toByte() }) }
        val uri = Uri.fromFile(file)
        return Photo("checkout_$index", uri, uri, SourceTypeEnum.LOCAL, "image/jpeg").apply {
            localFileUriString = uri.toString()
            width = 1200
            height = 1800
        }
    }

    private fun type(id: Int, text: String) {
        driver.top!!.findViewById<EditText>(id).setText(text)
    }

    @Test
    fun payInStoreOrderIsCheckedPricedUploadedPostedAndConfirmed() {
        openPlaceOrderWithPhotos("Pay in store")
        // the nearest store of the pickup service and its pickup time, and the dry run's totals
        assertTrue(driver.screenTexts().toString(), driver.screenTexts().any { it.startsWith("Corner Drugstore") })
        driver.runUntilShows("$2.39")

        // the upsell: an 8x10 poster of the 4x6 photo, added to the order and its price
        driver.runUntilShows("Add a 8x10 Poster from Corner Drugstore Photo for only 3.99?")
        driver.click("Add to order")
        driver.runUntilShows("$6.70")
        // taken once, the upsell goes
        driver.runUntil { !upsellShown() && !driver.screenTexts().contains("[Add to order]") }

        // an empty name and a bad e-mail are refused
        driver.click("Place order")
        assertTrue(driver.screenTexts().containsAll(listOf("Please enter your first and last name", "Please enter a valid e-mail address")))
        type(R.id.edit_text_name, "Ann")
        type(R.id.edit_text_email, "ann@example")
        type(R.id.edit_text_phone, "2065550100")
        driver.click("Place order")
        assertTrue(driver.screenTexts().containsAll(listOf("Please enter your first and last name", "Please enter a valid e-mail address")))
        assertTrue(driver.top is PlaceOrderNewActivity)

        // good details: photos uploaded, order posted, confirmation with the order number
        type(R.id.edit_text_name, "Ann Lee")
        type(R.id.edit_text_email, "ann@example.com")
        val order = placeOrderUntilConfirmed()
        assertEquals("6.70", order.path("attributes").path("total").asText())
        assertEquals("payInStore", order.path("attributes").path("paymentIntent").path("type").asText())
        assertEquals("6.70", order.path("attributes").path("amountDueInStore").asText())
        assertEquals(3, order.path("relationships").path("lineItems").size())
        assertEquals(4, order.path("attributes").path("totalQuantity").asInt())
        // every photo reached the stand-in's storage
        uploadedPhotos()
        assertEquals("Ann", order.path("attributes").path("firstName").asText())
        assertEquals("Lee", order.path("attributes").path("lastName").asText())

        // order more: the rating prompt, then a new, empty order (the app starts again for it)
        driver.click("Order more")
        driver.click("No thanks")
        driver.runUntil { driver.top is ChooseCategory2Activity }
        assertTrue(PrinticularApplication.getPrinticularOrder().v2OrderItems.isEmpty())
    }

    /** Place order, the photos uploaded, the order posted: the confirmation shows its number. Returns the posted order. */
    private fun placeOrderUntilConfirmed(): JsonNode {
        val placedBefore = backend.placedOrders().size
        driver.click("Place order")
        driver.runUntil {
            WorkManager.getInstance(driver.app).getWorkInfosForUniqueWork(UploadWorker.UNIQUE_WORK_NAME_UPLOAD).get().isNotEmpty()
        }
        WorkManager.getInstance(driver.app).getWorkInfosForUniqueWork(UploadWorker.UNIQUE_WORK_NAME_UPLOAD).get().forEach {
            WorkManagerTestInitHelper.getTestDriver(driver.app)!!.setAllConstraintsMet(it.id)
        }
        driver.runUntil(60_000) { driver.top is ConfirmationActivity }
        val posted = backend.placedOrders()
        assertEquals(placedBefore + 1, posted.size)
        assertTrue(driver.screenTexts().toString(), driver.screenTexts().contains("Order number: " + posted.last().path("id").asText()))
        return posted.last()
    }

    /** The files in the stand-in's storage of the posted line items' images. */
    private fun uploadedPhotos(): List<File> {
        val prefix = "https://photo-uploads-stub.s3.amazonaws.com/"
        return PrinticularApplication.getPrinticularOrder().allV2LineItems.flatMap { it.images }.map { image ->
            val url = image.externalUrl!!
            assertTrue(url, url.startsWith(prefix))
            backend.uploadedFile("photo-uploads-stub", url.removePrefix(prefix))!!.toFile()
        }
    }

    /**
     * From the launcher: [category] for pickup, then the stand-in's Google photos at [positions] picked in the
     * add-photos screen (signed in, picked in the browser) and Next.
     */
    private fun pickGooglePhotos(category: String, positions: IntRange) {
        // Robolectric has no native ImageDecoder: photos are decoded with BitmapFactory, as on older devices.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(driver.app).components { add(BitmapFactoryDecoder.Factory()) }.build())
        driver.launch()
        driver.runUntil { driver.screenTexts().contains("[$category]") }
        driver.click(category)
        driver.runUntil { driver.screenTexts().contains("[Pickup]") }
        driver.click("Pickup")
        driver.runUntil { driver.top is AddPhotosActivity }
        val addPhotos = driver.top as AddPhotosActivity
        val tabs = addPhotos.findViewById<TabLayout>(R.id.tab_layout_sources)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Google Photos" }.select()
        driver.runUntil { driver.screenTexts().contains("[Sign in]") }
        driver.click("Sign in")
        driver.pickInBrowser(addPhotos)
        val grid = { addPhotos.supportFragmentManager.findFragmentByTag("GOOGLE_PHOTOS")!!.requireView().findViewById<RecyclerView>(R.id.rv_thumbnails) }
        driver.runUntil { (grid().adapter?.itemCount ?: 0) > positions.last }
        for (position in positions) {
            driver.runUntil { grid().findViewHolderForAdapterPosition(position) != null }
            grid().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        driver.runUntilShows("Next")
        driver.click("Next")
        driver.runUntil { driver.top is ChooseSizeActivity }
    }

    /** The choose-size screen's Continue, paid in store: the place-order screen with the contact details filled in. */
    private fun payInStore() {
        driver.click("Continue")
        driver.runUntil { driver.dialog() != null }
        driver.click("Pay in store")
        driver.runUntil { driver.top is PlaceOrderNewActivity && driver.screenTexts().any { it.startsWith("Ready for pickup") } }
        type(R.id.edit_text_name, "Ann Lee")
        type(R.id.edit_text_email, "ann@example.com")
        type(R.id.edit_text_phone, "2065550100")
    }

    private fun upsellShown() = (driver.top as PlaceOrderNewActivity).supportFragmentManager.fragments.any { it is UpsellFragment }

    /** The pixel sizes of the posted line items' images in the stand-in's storage. */
    private fun uploadedPhotoSizes() = uploadedPhotos().map { ImageIO.read(it).let { image -> image.width to image.height } }

    @Test
    fun googlePhotosAreUploadedFromTheirCopiesAndOrderedAsPrints() {
        pickGooglePhotos("Photo Prints", 1..2)
        // a 5x7 print of each photo
        driver.runUntil { driver.screenTexts().contains("Photo 2") }
        val rows = driver.top!!.findViewById<RecyclerView>(R.id.recycler_view_order_items)
        val size = driver.screenTexts().first { it.startsWith("5x7 Print from") }
        for (position in 0..1) {
            driver.runUntil { rows.findViewHolderForAdapterPosition(position) != null }
            assertTrue(driver.click(rows.findViewHolderForAdapterPosition(position)!!.itemView, size))
        }
        payInStore()
        // no 4x6 print for the poster upsell to go with
        assertFalse(upsellShown())
        val order = placeOrderUntilConfirmed()
        assertEquals(2, order.path("relationships").path("lineItems").size())
        // each photo reached the stand-in's storage whole, from the copy on the device
        val photos = PrinticularApplication.getPrinticularOrder().v2OrderItems.map { (it as PhotoFirstOrderItem).originalPhoto }
        assertEquals(listOf(SourceTypeEnum.GOOGLE, SourceTypeEnum.GOOGLE), photos.map { it.sourceType })
        assertEquals(photos.map { it.width to it.height }, uploadedPhotoSizes())
    }

    @Test
    fun googlePhotoInCardDesignOfTemplateEditorIsUploadedFromItsCopyAndOrdered() {
        pickGooglePhotos("Cards", 1..1)
        driver.runUntil { driver.screenTexts().any { it.startsWith("5x7 Flat Card from") } }
        driver.click(driver.screenTexts().first { it.startsWith("5x7 Flat Card from") })
        driver.runUntil { driver.top is EditTemplateActivity && driver.screenTexts().contains("[Add to cart]") }
        driver.click("Add to cart")
        driver.runUntil { driver.top is ChooseSizeActivity }
        assertTrue(PrinticularApplication.getPrinticularOrder().allV2LineItems.single().productTemplate != null)
        payInStore()
        placeOrderUntilConfirmed()
        val photo = (PrinticularApplication.getPrinticularOrder().v2OrderItems.single() as PhotoFirstOrderItem).originalPhoto
        assertEquals(listOf(photo.width to photo.height), uploadedPhotoSizes())
    }

    @Test
    fun storeSearchByPostcodeListsStoresByDistanceAndSlowStoreIsConfirmed() {
        openPlaceOrderWithPhotos("Pay in store")
        driver.click("Change store")
        driver.runUntil { driver.top is StoreSearchActivityKotlin }
        ShadowGeocoder.setIsPresent(false)
        val search = driver.top!!.findViewById<EditText>(R.id.et_search)
        // a city's name: its store first
        search.setText("Bellevue")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        driver.runUntil { driver.screenTexts().firstOrNull { it.startsWith("Corner Drugstore") } == "Corner Drugstore - Bellevue" }
        search.setText("98101")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        driver.runUntil { driver.screenTexts().firstOrNull { it.startsWith("Corner Drugstore") } == "Corner Drugstore - Downtown" }
        val names = driver.screenTexts().filter { it.startsWith("Corner Drugstore") }
        assertEquals(listOf("Corner Drugstore - Downtown", "Corner Drugstore - Capitol Hill", "Corner Drugstore - Bellevue"), names.take(3))
        val list = driver.top!!.findViewById<RecyclerView>(R.id.rv_stores)
        assertTrue(list.adapter!!.itemCount >= 3)
        // one map marker per listed store
        var markers = 0
        ((driver.top as StoreSearchActivityKotlin).supportFragmentManager.findFragmentById(R.id.fgmt_map) as SupportMapFragment)
            .getMapAsync { markers = it.markers.size }
        driver.runUntil { markers > 0 }
        assertEquals(list.adapter!!.itemCount, markers)

        // Bellevue prints slowly: taken after the confirmation
        driver.click("Corner Drugstore - Bellevue")
        driver.runUntilShows("This store prints later")
        driver.click("OK")
        driver.runUntil { driver.top is PlaceOrderNewActivity && driver.screenTexts().contains("Corner Drugstore - Bellevue") }
        assertTrue(driver.screenTexts().toString(), driver.screenTexts().any { it.startsWith("Ready for pickup") })
        assertEquals("s-103", PrinticularApplication.getPrinticularOrder().store.id)
    }

    @Test
    fun cardPaymentIsDeclined() {
        openPlaceOrderWithPhotos("Card")
        driver.top!!.findViewById<CardInputWidget>(R.id.card_input_widget).apply {
            setCardNumber("4242424242424242")
            setExpiryDate(12, 2035)
            (0 until childCount).map { getChildAt(it) }.filterIsInstance<EditText>().last().setText("123")
        }
        type(R.id.edit_text_name, "Ann Lee")
        type(R.id.edit_text_email, "ann@example.com")
        type(R.id.edit_text_phone, "2065550100")
        val placedBefore = backend.placedOrders().size
        driver.click("Place order")
        driver.runUntilShows("Your card was declined. Please check the card details or use another card.")
        assertTrue(driver.top is PlaceOrderNewActivity)
        assertEquals(placedBefore, backend.placedOrders().size)
        assertTrue(WorkManager.getInstance(driver.app).getWorkInfosForUniqueWork(UploadWorker.UNIQUE_WORK_NAME_UPLOAD).get().isEmpty())
    }
}
