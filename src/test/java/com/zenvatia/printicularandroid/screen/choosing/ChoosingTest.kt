package com.zenvatia.printicularandroid.screen.choosing

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.ComponentImageType
import com.zenvatia.printicularandroid.model.FilterImage
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.ChooseProductForCategoryActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.productpromo.view.ProductPromoActivity
import com.zenvatia.printicularandroid.screen.remotefilter.view.RemoteFilterActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity
import com.zenvatia.printicularandroid.service.FirebasePushService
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
        driver.runUntil { driver.top is AdLandingActivity && driver.screenTexts().contains("[Buy now]") }
        assertTrue(driver.screenTexts().containsAll(listOf("8x10 Poster from Corner Drugstore Photo", "16x20 Poster from Corner Drugstore Photo", "[Delivery]")))

        driver.click("Delivery")
        driver.runUntilShows("12x18 Poster from Home Delivery")
        driver.click("Buy now")

        val item = order.v2OrderItems.last() as ProductFirstOrderItem
        assertEquals("214", item.lineItems.single().product?.id)
        val intent = nextIntent()
        assertEquals(EditTemplateActivity::class.java.name, intent.component?.className)
        assertEquals(order.v2OrderItems.indexOf(item), intent.getIntExtra(EditTemplateActivity.EXTRA_ORDER_ITEM_INDEX, -1))
        assertEquals("214", intent.getStringExtra(EditTemplateActivity.EXTRA_HANDLE))
        assertEquals("5", intent.getStringExtra(EditTemplateActivity.EXTRA_CATEGORY))
        assertEquals(21, order.printService?.id?.toInt())
    }

    @Test
    fun pushNotificationOpensAdLandingOfItsCategoryAndNewTokenIsRegistered() {
        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity }
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val message = Intent()
            .putExtra("google.message_id", "m-1")
            .putExtra("gcm.notification.title", "Poster week")
            .putExtra("gcm.notification.body", "All posters 20% off")
            .putExtra("AdFlowCategory", "Posters")
        Robolectric.buildService(FirebasePushService::class.java, message).create().startCommand(0, 1)

        val notification = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Poster week", shadowOf(notification).contentTitle)
        notification.contentIntent.send()
        driver.runUntil { driver.top is AdLandingActivity && driver.screenTexts().contains("[Buy now]") }
        assertTrue(driver.screenTexts().contains("16x20 Poster from Corner Drugstore Photo"))

        Robolectric.setupService(FirebasePushService::class.java).onNewToken("token-7")
        val deviceId = PrinticularSDK.shared(driver.app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)).getDeviceId()
        driver.runUntil { backend.pushTokenOf(deviceId) == "token-7" }
    }

    @Test
    fun photoBookSizesOfTheChosenServiceLeadToAddingPhotos() {
        openCategory("Photo Books", choice = "Delivery")
        driver.runUntil { driver.top is ChooseProductForCategoryActivity && driver.screenTexts().any { it.contains("8x11 Photo Book") } }
        val texts = driver.screenTexts().joinToString("|")
        assertTrue(texts, texts.contains("Best seller") && texts.contains("20 - 100 photos") && texts.contains("Select 20 photos"))
        assertTrue(texts, !texts.contains("Corner Drugstore"))

        clickShowing("8x11 Photo Book")
        assertEquals(AddPhotosActivity::class.java.name, nextIntent().component?.className)
        assertEquals("218", GeneralUtils.getSelectedProductId(driver.app))
        assertEquals("218", order.selectedProduct?.id)
    }

    @Test
    fun licensedTemplatesShowPerTabAndChoosingOnePutsItInCart() {
        openCategory("Barbie")
        driver.runUntil { driver.top is TabbedProductSelectionActivity && driver.screenTexts().contains("[Posters]") }
        val firstTab = driver.screenTexts().filter { it.startsWith("[") && it != "[Prints]" && it != "[Posters]" }
        assertTrue(firstTab.toString(), firstTab.size >= 2)

        driver.click("Posters")
        driver.runUntil { driver.screenTexts().filter { it.startsWith("[") }.let { it.size >= 4 && it != firstTab } }
        val template = driver.screenTexts().first { it.startsWith("[") && it !in listOf("[Prints]", "[Posters]") }
        driver.click(template.removeSurrounding("[", "]"))

        val lineItem = order.v2OrderItems.single().lineItems.single()
        assertEquals("220", lineItem.product?.id)
        assertEquals(template.removeSurrounding("[", "]"), lineItem.productTemplate?.name)
        assertEquals(EditTemplateActivity::class.java.name, nextIntent().component?.className)
    }

    @Test
    fun productPromoPutsProductInCartAndAiFilterTransformsItsPhotoWithinTheAttemptLimit() {
        openCategory("AI Prints", choice = "Delivery")
        driver.runUntil { driver.top is ProductPromoActivity && driver.screenTexts().contains("[Get started]") }
        assertTrue(driver.screenTexts().containsAll(listOf("Pick a photo and a style, we do the rest.", "Printed on premium paper")))
        driver.click("Get started")

        val lineItem = order.v2OrderItems.single().lineItems.single()
        assertEquals("221", lineItem.product?.id)
        assertEquals(EditTemplateActivity::class.java.name, nextIntent().component?.className)

        // What the editor does before the filter: the photo rendered into a component image.
        val file = File(driver.app.cacheDir, "component.png")
        ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", file)
        val sdk = PrinticularSDK.shared(driver.app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE))
        lineItem.componentImages = listOf(ComponentImage(file.path, null, ComponentImageType.IMAGE_REGION, null, "image/png").apply {
            setRemoteFileLocation(order.client.uploadBucket, sdk.getDeviceId())
        })

        driver.app.startActivity(RemoteFilterActivity.getIntent(driver.app, lineItem.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        driver.runUntil { driver.top is RemoteFilterActivity && driver.screenTexts().contains("[Add to cart]") }
        driver.click("Add to cart")
        val filtered = lineItem.images.single { it.source == SourceTypeEnum.FILTER_IMAGE }
        assertEquals("tt-1", filtered.transformId)
        assertTrue((lineItem.primaryImages.single() as FilterImage).isUploaded)

        // Past the limit (3 within the window) the filter is refused.
        val now = System.currentTimeMillis()
        driver.app.getSharedPreferences("General", Context.MODE_PRIVATE).edit()
            .putString("AiTransformAttempts", List(4) { now - it }.joinToString(",")).commit()
        driver.app.startActivity(RemoteFilterActivity.getIntent(driver.app, lineItem.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        driver.runUntil { driver.top is RemoteFilterActivity && driver.screenTexts().contains("Too many AI filters") }
        assertTrue(driver.screenTexts().containsAll(listOf("[OK]", "[Cancel]")))
    }
}
