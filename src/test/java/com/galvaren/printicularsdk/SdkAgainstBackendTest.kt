/*
 * Drives the SDK's public calls end to end against the backend started in setUp, whose address is
 * given through the `printicular.backend` property. The tests cover the catalogue, image
 * transforms, push tokens, the account life cycle with an order, and photo upload. Several
 * assertions also read the backend's own records (codes it sent, push tokens, placed orders,
 * stored files) to confirm that the server side changed. The PrinticularSDK instance is not reset
 * here, so state held by the SDK singletons carries over from one test to the next.
 */
package com.galvaren.printicularsdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.enums.TransformStatus
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.galvaren.printicularsdk.model.jsonapi.V2PaymentPayInStore
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.sdk.Sdk
import com.galvaren.printicularsdk.sdk.SdkInitializer
import com.galvaren.printicularsdk.sharedpreference.SharedPreferencesInteractor
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * The SDK's public calls against the backend stand-in (stubs/backend), reached through the Cronet
 * stand-in's `printicular.backend` rewrite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkAgainstBackendTest {

    private lateinit var backend: BackendStub
    private lateinit var prefs: SharedPreferences
    private lateinit var sdk: PrinticularSDK

    @Before
    fun setUp() {
        // A fresh backend for each test; its base URL is set before the SDK is initialized.
        backend = BackendStub.start()
        System.setProperty("printicular.backend", backend.baseUrl())
        val context = RuntimeEnvironment.getApplication()
        prefs = context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        Sdk.initialize(SdkInitializer(prefs, context, "prints", "20.10.0", "YOUR_PRINTICULAR_CLIENT_KEY", false, false, false))
        sdk = PrinticularSDK.shared(prefs)
    }

    @After
    fun tearDown() {
        // Stopping the backend and clearing the property keeps each test's server and its data
        // separate.
        backend.stop()
        System.clearProperty("printicular.backend")
    }

    @Test
    fun catalogueCallsGetTheServedCatalogue() = runBlocking {
        // Asking for Canada still returns both regions, in the order us, ca.
        val client = sdk.getClientByCountry(null, "CA", null)!!
        assertEquals(listOf("us", "ca"), client.getClientRegions()!!.map { it.getSlug() })
        // the SDK hangs the selected region's products on its print services
        val delivery = client.getDefaultRegion()!!.getDefaultDeliveryPrintService()!!.getPrintService()!!
        assertEquals(listOf("4x6 Print", "8x10 Canvas", "5x7 Print"), delivery.getProducts()!!.map { it.getName() })
        assertEquals(0.39, delivery.getProducts()!![0].getPrices()!!.single().getTotal()!!, 0.0)

        // Of the product lists returned for the US, only the one in the mobile category section is
        // checked.
        val categories = sdk.getProductLists("US")!!.single { it.getSection() == "mobile-category-selection" }
        assertEquals(7, categories.getProductList()!!.getChildProductListLists()!!.size)

        // A page size of 100 at offset 0. The 130 templates come back as a full page of 100 and
        // then 30, and the last page has no next link.
        val first = sdk.getTemplates("art-prints", null, null, null, null, null, null, null, 100, 0)
        val second = sdk.getPagedTemplates(first.links!!.next)!!
        assertEquals(listOf(100, 30), listOf(first.productTemplateList.size, second.productTemplateList.size))
        assertEquals(null, second.links!!.next)
        // The ratio filter gives two aspect ratios, one the reciprocal of the other, with a
        // tolerance of 0.01; only templates 311 and 312 match.
        assertEquals(listOf("311", "312"), sdk.getTemplates("mattel-barbie", "Barbie", null, "0.6666666666666666,1.5", "0.01",
            null, null, null, 100, 0).productTemplateList.map { it.id })

        val pickup = client.getPrintServices()!!.first { it.getId() == "2" }
        // Only stores that offer the product code are returned (s-101 and s-103), nearest first.
        val stores = sdk.getV2Stores(47.6062, -122.3321, pickup, null, listOf("POSTER-8X10"))
        assertEquals(listOf("s-101", "s-103"), stores.map { it.getId() })
        assertTrue(stores[0].getDistance()!! < stores[1].getDistance()!!)

        assertEquals("Spring sale", sdk.getContent("promo-1").name)
        assertEquals(listOf("19.4.0", "20.9.1"), sdk.getVersionBlacklist()!!.getBlacklist())
        val font = client.getTemplateFonts()!!.single()
        // The font is downloaded from the URL that the client document gives, and it is checked
        // only by its size in bytes.
        assertEquals(355824, sdk.downloadFont(font.getFontUrl())!!.readBytes().size)
    }

    @Test
    fun transformIsPolledUntilDoneAndPushTokenIsStored() = runBlocking {
        // The transform type is picked by name from the list that the backend serves.
        val sketch = sdk.getImageTransformTypes().single { it.name == "Sketch" }
        val source = backend.baseUrl() + "/files/img/photo-40x30.png"
        val job = sdk.postImageTransformRequest(source, sketch)!!
        assertEquals(TransformStatus.pending, job.status)
        // The first poll may already report completed, in which case the loop below does not run.
        var result = sdk.pollImageTransformStatus(job.id, source)!!
        // Polling repeats for as long as the job reports processing; any other status ends the
        // loop and is then checked.
        while (result.status == TransformStatus.processing) result = sdk.pollImageTransformStatus(job.id, source)!!
        assertEquals(TransformStatus.completed, result.status)
        assertTrue(result.outputUrl!!.startsWith(backend.baseUrl() + "/files/transforms/"))

        assertEquals("fcm-1", sdk.registerPushNotification("fcm-1")!!.fcmToken)
        // The backend stores the push token under the SDK's device id, which shows the header and
        // the body agree.
        assertEquals("fcm-1", backend.pushTokenOf(sdk.getDeviceId()))
    }

    @Test
    fun accountCycleWithOrdersRefusesWrongCodeAndPassword() = runBlocking {
        // Robolectric clears the preferences between tests while the SDK singletons live on: the two SDK objects
        // share one device id through the preferences, as in the app
        SharedPreferencesInteractor().run {
            writeClientDataToSharedPreferences(prefs, readClientData(prefs).also { it.deviceId = sdk.getDeviceId() })
        }
        // Starts from logged out, so that register runs without a session.
        val accounts = UserAccountSdk.getInstance(prefs)
        accounts.logout()
        val email = "jo@example.com"
        accounts.register(email)
        val code = backend.lastCodeSentTo(email)
        // Picks a code that is sure to differ from the one that was sent: 654321 when the real
        // code is 123456, otherwise 123456. The backend answers 422.
        assertEquals("422", sdkError { accounts.verifyCode(if (code == "123456") "654321" else "123456", email, true) }.status)
        // true marks a registration code; the reset further down passes false.
        accounts.registerConfirm(accounts.verifyCode(code, email, true)!!.token, "secret1")
        accounts.logout()
        // A wrong password gives 401 and leaves the account unchanged.
        assertEquals("401", sdkError { accounts.login(email, "wrong-1") }.status)
        accounts.login(email, "secret1")
        assertEquals("Jo", accounts.postAccount("Jo", email, "5551234567")!!.name)
        accounts.changePassword("secret2")
        accounts.sendResetPasswordCode(email)
        // The reset uses the newer code sent by sendResetPasswordCode, because lastCodeSentTo
        // returns only the latest code.
        accounts.resetPassword(accounts.verifyCode(backend.lastCodeSentTo(email), email, false)!!.token, "secret3")
        // After the password reset the session is still logged in.
        assertTrue(accounts.isLoggedIn())

        // 10 prints at 0.36 with 8% tax, paid in store
        val pickup = sdk.getClientByCountry(null, "US", null)!!.getPrintServices()!!.first { it.getId() == "2" } as V2PrintService
        // The first store returned is the nearest one that offers PRINT-4X6.
        val store = sdk.getV2Stores(47.61, -122.33, pickup, null, listOf("PRINT-4X6")).first()
        val item = V2LineItem().apply {
            setProduct(pickup.getProducts()!!.first { it.getId() == "201" } as V2Product)
            setQuantity(10)
        }
        // The leading true requests a dry run, which prices the order without placing it.
        val dryRun = sdk.postV2Order(true, "Jo", "Doe", "5551234567", email, null, null, null, null, "US", null, "prints",
            "20.10.0", "USD", pickup, "America/Los_Angeles", store, null, V2PaymentPayInStore(), listOf(item), null, null,
            null, null, false)!!
        // 10 × 0.36 = 3.60; 8% of that is 0.288, which rounds to 0.29; 3.60 + 0.29 = 3.89.
        assertEquals(listOf("3.60", "0.29", "3.89"), listOf(dryRun.getSubtotal(), dryRun.getTaxTotal(), dryRun.getTotal()))
        // The same order placed for real has no dry-run flag and no payment argument.
        val placed = sdk.createV2Order("Jo", "Doe", "5551234567", email, null, null, null, null, "US", null, "prints",
            "20.10.0", "USD", pickup, "America/Los_Angeles", store, null, listOf(item), null, null, null, null, null, false)!!
        assertEquals("3.89", accounts.getV2Order(placed.getId())!!.getTotal())
        // The account lists only the placed order, so the dry run created none.
        assertEquals(listOf(placed.getId()), accounts.getAccount()!!.orders.map { it.getId() })
        // The backend recorded exactly one order.
        assertEquals(1, backend.placedOrders().size)

        assertTrue(accounts.deleteAccount(email)!!.success)
        // Logging in with the last valid password now fails with 401, which shows the account is
        // gone.
        assertEquals("401", sdkError { accounts.login(email, "secret3") }.status)
    }

    @Test
    fun uploadedPhotoLandsInTheStorage() {
        prefs.edit().putString(PrinticularSDK.S3_BUCKET, "photo-uploads-stub").commit()
        // 2048 bytes whose values 0 to 255 repeat, since toByte wraps 256 back to 0, so every byte
        // value is covered.
        val file = File(Files.createTempDirectory("upload").toFile(), "photo.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

        val image = sdk.beginPhotoUploadProcess(prefs, listOf(TestPhoto(file)), NoOpUploadCallback).blockingGet().single()

        // The file is read back from the backend's storage by bucket and key and must match byte
        // for byte.
        assertArrayEquals(file.readBytes(), Files.readAllBytes(backend.uploadedFile("photo-uploads-stub", image.key)))
        assertFalse(image.externalUrl.isNullOrEmpty())
    }

    /**
     * Returns the SDK error thrown by the call; other exceptions propagate and fail the test.
     */
    private fun sdkError(call: suspend () -> Any?): PrinticularSdkError {
        try {
            runBlocking { call() }
        } catch (e: PrinticularSdkError) {
            return e
        }
        // fail always throws, but Kotlin needs the following throw to treat the function as ending
        // without a return.
        fail("no PrinticularSdkError thrown")
        throw AssertionError()
    }

    /**
     * Its 4×6 size and local source let the upload read the file directly, with no download first.
     */
    private class TestPhoto(file: File) : Uploadable {
        override val id = "photo-1"
        override var sortOrder = 0
        override val fileLocation: String = file.path
        override val isLocalImage = true
        override val isRemoteImage = false
        override var checksum: String? = null
        override var fileNameChecksum: String? = null
        override var isUploaded = false
        override var pixelWidth = 4
        override var pixelHeight = 6
        override val sourceType = SourceTypeEnum.LOCAL
        override val mimeType = "image/jpeg"
        override fun isLocalFileReady() = true
    }

    /**
     * No-op callbacks; the result comes from blockingGet instead.
     */
    private object NoOpUploadCallback : PrinticularUploadCallback<List<Image>> {
        override fun onProgress(progress: Double?, photoId: String, currentObject: Any) {}
        override fun onImageFailure(throwable: Throwable) {}
        override fun onSuccess(result: List<Image>) {}
        override fun onFailure(error: PrinticularSdkError) {}
    }
}
