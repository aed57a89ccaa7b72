/*
 * Drives category flows from the launcher against a BackendStub shared by the class, and checks
 * where each flow ends. The checks cover the order singleton's items and print service, the next
 * queued activity intent and its extras, posted notifications, and the push token the stub
 * recorded. setUp gives each test a new AppDriver, a synchronous WorkManager and a reset order,
 * and tearDown closes what the driver opened. openCategory taps a category and can answer the
 * pickup/delivery dialog. clickShowing and nextIntent then act on the bracketed clickable texts
 * and on Robolectric's queue of started activities. Tests share state only through the stub and
 * the static order.
 */
package com.zenvatia.printicularandroid.screen.choosing

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.FilterImage
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.ChooseProductForCategoryActivity
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.SelectDesignAdapter
import com.zenvatia.printicularandroid.screen.productpromo.view.ProductPromoActivity
import com.zenvatia.printicularandroid.screen.remotefilter.view.RemoteFilterActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity
import com.zenvatia.printicularandroid.service.FirebasePushService
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.util.GeneralUtils
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Choosing what to print, from the launcher against the backend stand-in: the ad landing page,
 * the sizes of a category, the tabbed licensed templates, the product promo with the AI filter,
 * and a push message that opens the ad landing page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChoosingTest {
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
        fun stopBackend() = backend.stop()
    }

    private lateinit var driver: AppDriver
    /**
     * A getter rather than a stored value, so each read sees the current static order after any
     * reset.
     */
    private val order get() = PrinticularApplication.getPrinticularOrder()

    @Before
    fun setUp() {
        driver = AppDriver()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            driver.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        PrinticularApplication.restorePrinticularOrder(null)
    }

    @After
    fun tearDown() = driver.closeAll()

    /** Opens the first screen and taps a category; [choice] answers the pickup/delivery question. */
    private fun openCategory(category: String, choice: String? = null) {
        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity && driver.screenTexts().contains("[$category]") }
        driver.click(category)
        // Without a choice the helper returns straight after the tap, for categories that open
        // their own screen without asking.
        if (choice != null) {
            driver.runUntil { driver.dialog() != null }
            driver.click(choice)
        }
    }

    /** Clicks the first clickable thing whose text contains [text]. */
    private fun clickShowing(text: String) =
        driver.click(driver.screenTexts().first { it.startsWith("[") && it.contains(text) }.removeSurrounding("[", "]"))

    /** The screen the app asked for next, taken off the queue so the driver does not open it. */
    private fun nextIntent(): Intent = shadowOf(driver.app).nextStartedActivity

    @Test
    fun posterAdLandingListsBothTabsAndBuyNowPutsProductInCartForEditor() {
        openCategory("Posters")
        // Posters opens the ad landing page with no pickup/delivery dialog. The page first lists
        // two sizes from one service plus a Delivery tab.
        driver.runUntil { driver.top is AdLandingActivity && driver.screenTexts().contains("[Buy now]") }
        assertTrue(driver.screenTexts().containsAll(listOf("8x10 Poster from Corner Drugstore Photo", "16x20 Poster from Corner Drugstore Photo", "[Delivery]")))

        driver.click("Delivery")
        driver.runUntilShows("12x18 Poster from Home Delivery")
        // Buy now must append a product-first item to the order and queue the template editor for
        // it. The assertions read that item, then the queued intent.
        driver.click("Buy now")

        val item = order.v2OrderItems.last() as ProductFirstOrderItem
        assertEquals("214", item.lineItems.single().product?.id)
        val intent = nextIntent()
        assertEquals(EditTemplateActivity::class.java.name, intent.component?.className)
        // The editor finds the item by its index in the order, and gets the product id as its
        // handle plus a category id, both as strings.
        assertEquals(order.v2OrderItems.indexOf(item), intent.getIntExtra(EditTemplateActivity.EXTRA_ORDER_ITEM_INDEX, -1))
        assertEquals("214", intent.getStringExtra(EditTemplateActivity.EXTRA_HANDLE))
        assertEquals("5", intent.getStringExtra(EditTemplateActivity.EXTRA_CATEGORY))
        // Buying from the Delivery tab must also set the order's print service, checked by its id.
        assertEquals(21, order.printService?.id?.toInt())
    }

    @Test
    fun pushNotificationOpensAdLandingOfItsCategoryAndNewTokenIsRegistered() {
        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity }
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The extras use the Firebase Cloud Messaging keys for a message id, notification title
        // and body. AdFlowCategory names the category the notification should open.
        val message = Intent()
            .putExtra("google.message_id", "m-1")
            .putExtra("gcm.notification.title", "Poster week")
            .putExtra("gcm.notification.body", "All posters 20% off")
            .putExtra("AdFlowCategory", "Posters")
        // The service is built with that intent and started, which hands it the message.
        // POST_NOTIFICATIONS is granted first so it can post a notification.
        Robolectric.buildService(FirebasePushService::class.java, message).create().startCommand(0, 1)

        val notification = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Poster week", shadowOf(notification).contentTitle)
        // Sending the notification's PendingIntent must open the ad landing page of the category
        // named in the message.
        notification.contentIntent.send()
        driver.runUntil { driver.top is AdLandingActivity && driver.screenTexts().contains("[Buy now]") }
        assertTrue(driver.screenTexts().contains("16x20 Poster from Corner Drugstore Photo"))

        Robolectric.setupService(FirebasePushService::class.java).onNewToken("token-7")
        // The device id comes from the SDK instance built on the app's preferences. runUntil waits
        // until the stub has recorded the new token for that device.
        val deviceId = PrinticularSDK.shared(driver.app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)).getDeviceId()
        driver.runUntil { backend.pushTokenOf(deviceId) == "token-7" }
    }

    @Test
    fun photoBookSizesOfTheChosenServiceLeadToAddingPhotos() {
        // Photo Books asks pickup or delivery. Choosing Delivery must leave only that service's
        // sizes, so no pickup store name may appear.
        openCategory("Photo Books", choice = "Delivery")
        driver.runUntil { driver.top is ChooseProductForCategoryActivity && driver.screenTexts().any { it.contains("8x11 Photo Book") } }
        // The texts are joined with "|" so that a failed assertion prints all of them as its
        // message.
        val texts = driver.screenTexts().joinToString("|")
        assertTrue(texts, texts.contains("Best seller") && texts.contains("20 - 100 photos") && texts.contains("Select 20 photos"))
        assertTrue(texts, !texts.contains("Corner Drugstore"))

        clickShowing("8x11 Photo Book")
        // Tapping a size must queue AddPhotosActivity and store the product id both in
        // GeneralUtils' setting and on the order.
        assertEquals(AddPhotosActivity::class.java.name, nextIntent().component?.className)
        assertEquals("218", GeneralUtils.getSelectedProductId(driver.app))
        assertEquals("218", order.selectedProduct?.id)

        // Back on the categories, a rebuilt screen asks and opens nothing by itself, and a category tapped again is answered.
        driver.top!!.onBackPressed()
        driver.runUntil { driver.top is ChooseCategory2Activity }
        // Rebuilding the category screen must not replay the earlier choice, so no dialog may
        // appear within 300 ms. A fresh tap must still raise it.
        driver.recreateTop()
        driver.runFor(300)
        assertTrue(driver.top is ChooseCategory2Activity && driver.dialog() == null)
        driver.click("Photo Books")
        driver.runUntil { driver.dialog() != null }
    }

    @Test
    fun licensedTemplatesShowPerTabAndChoosingOnePutsItInCart() {
        openCategory("Barbie")
        // A lambda, so each call reads the current screen. It keeps the bracketed texts except the
        // two tab titles, which leaves only the templates.
        val templates = { driver.screenTexts().filter { it.startsWith("[") && it !in listOf("[Prints]", "[Posters]") } }
        driver.runUntil { driver.top is TabbedProductSelectionActivity && templates().size >= 2 }
        val firstTab = templates()

        // Each tab lists its own product's templates.
        driver.click("Posters")
        // The second tab must show templates and none of the first tab's, so each tab loads its
        // own product's list.
        driver.runUntil { templates().isNotEmpty() && templates().none { it in firstTab } }
        val template = templates().first()
        driver.click(template.removeSurrounding("[", "]"))

        // Picking a template must leave exactly one order item with one line item, of that tab's
        // product and named after the template.
        val lineItem = order.v2OrderItems.single().lineItems.single()
        assertEquals("220", lineItem.product?.id)
        assertEquals(template.removeSurrounding("[", "]"), lineItem.productTemplate?.name)
        assertEquals(EditTemplateActivity::class.java.name, nextIntent().component?.className)
    }

    @Test
    fun productPromoPutsProductInCartAndAiFilterTransformsItsPhotoWithinTheAttemptLimit() {
        // Robolectric has no native ImageDecoder: the photo is rendered with BitmapFactory.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(driver.app).components { add(BitmapFactoryDecoder.Factory()) }.build())
        openCategory("AI Prints", choice = "Delivery")
        // AI Prints opens a promo screen rather than a size list. Get started adds its product and
        // opens the editor.
        driver.runUntil { driver.top is ProductPromoActivity && driver.screenTexts().contains("[Get started]") }
        assertTrue(driver.screenTexts().containsAll(listOf("Pick a photo and a style, we do the rest.", "Printed on premium paper")))
        driver.click("Get started")
        driver.runUntil { driver.top is EditTemplateActivity }
        val lineItem = order.v2OrderItems.single().lineItems.single()
        assertEquals("221", lineItem.product?.id)

        // The editor puts the first fitting design of the AI print's own on the item and stays open (it offers a product-first item no other sizes).
        val editor = driver.top as EditTemplateActivity
        val designs = editor.findViewById<RecyclerView>(R.id.recycler_view_designs)
        // The safe cast covers the time before the designs adapter exists. The editor must pick a
        // design by itself.
        driver.runUntil { (designs.adapter as? SelectDesignAdapter)?.listPresenter?.getSelectedDesign() != null }
        assertEquals("AI Full Bleed 4x6", (designs.adapter as SelectDesignAdapter).listPresenter.getSelectedDesign()?.name)
        // The extra 200 ms checks that the editor does not hand over to another screen once a
        // design is set.
        driver.runFor(200)
        assertTrue(driver.top === editor)

        // The photo the picker hands the editor for the design's photo region; Done (the item is in the cart) renders it (the device is online).
        val file = File(driver.app.cacheDir, "photo.png").apply { ImageIO.write(BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "png", this) }
        val photo = Photo("photo", Uri.fromFile(file), Uri.fromFile(file), SourceTypeEnum.LOCAL, "image/png").apply { width = 400; height = 600 }
        // All page regions of all variants of the valid templates are flattened. firstNotNullOf
        // takes the first one configured as an image region and throws if there is none.
        val regions = (designs.adapter as SelectDesignAdapter).listPresenter.currentValidTemplates.flatMap { it?.variants.orEmpty() }.flatMap { it.pages.orEmpty() }.flatMap { it.allRegions }
        val imageRegion = regions.firstNotNullOf { editor.presenter.getRegionConfiguration(it) as? ImageRegionConfiguration }
        editor.presenter.onPhotosUpdated(listOf(photo), imageRegion, true)
        // Done is clicked only once the save button is enabled.
        driver.runUntil { editor.findViewById<View>(R.id.button_save).isEnabled }
        driver.click("Done")
        // Releasing the constraints of each RenderWorker-tagged request makes the synchronous
        // executor render at once.
        WorkManager.getInstance(driver.app).getWorkInfosByTag("RenderWorker").get().forEach {
            WorkManagerTestInitHelper.getTestDriver(driver.app)!!.setAllConstraintsMet(it.id)
        }
        // The AI filter of the rendered photo opens by itself; its result goes in the cart and the editor moves on.
        driver.runUntil { driver.top is RemoteFilterActivity && driver.screenTexts().contains("[Add to cart]") }
        driver.click("Add to cart")
        driver.runUntil { driver.top is ChooseSizeActivity }
        // The filter must add exactly one FILTER_IMAGE to the line item with the expected
        // transform id, and the primary image becomes an uploaded FilterImage.
        val filtered = lineItem.images.single { it.source == SourceTypeEnum.FILTER_IMAGE }
        assertEquals("tt-1", filtered.transformId)
        assertTrue((lineItem.primaryImages.single() as FilterImage).isUploaded)

        // At the limit (3 attempts within the window) the filter is refused.
        val now = System.currentTimeMillis()
        // List(3) { now - it } gives now, now - 1 and now - 2 ms, joined by commas: three attempts
        // made just now.
        driver.app.getSharedPreferences("General", Context.MODE_PRIVATE).edit()
            .putString("AiTransformAttempts", List(3) { now - it }.joinToString(",")).commit()
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        driver.app.startActivity(RemoteFilterActivity.getIntent(driver.app, lineItem.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        driver.runUntil { driver.top is RemoteFilterActivity && driver.screenTexts().contains("Too many AI filters") }
        assertTrue(driver.screenTexts().containsAll(listOf("[OK]", "[Cancel]")))
    }
}
