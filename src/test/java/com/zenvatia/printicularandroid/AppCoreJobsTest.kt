/*
 * Runs three of the app's jobs under Robolectric against a BackendStub server started once for the
 * class: start-up of the SDK client, the background photo upload through WorkManager, and saving
 * then restoring the cart. Before each test, setUp clears the SDK's static instance and the shared
 * order. It also installs a test WorkManager with a two-thread pool, so work runs off the main
 * thread. awaitUniqueWork drives the work: it marks the unique work's constraints as met, then
 * polls its state while idling the main looper. Results are checked on the backend's side (stored
 * upload bytes) and in the app's in-memory order.
 */
package com.zenvatia.printicularandroid

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.sharedpreference.SharedPreferencesInteractor
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.v2.PhotoFirstLineItem
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerBroadcastReceiver
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker
import com.zenvatia.printicularandroid.service.workmanger.UploadWorker
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub

/**
 * Start-up, background upload and cart saving of the app, each run from the app's own entry points
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AppCoreJobsTest {

    /**
     * The application object Robolectric created for the current test; reassigned in every setUp.
     */
    private lateinit var app: PrinticularApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as PrinticularApplication
        // PrinticularSDK keeps its instance in a static; each test's app starts afresh.
        PrinticularSDK::class.java.getDeclaredField("sPrinticularSDK").apply { isAccessible = true }.set(null, null)
        // Empties the in-memory order that getPrinticularOrder hands out, so items added by an
        // earlier test do not carry over.
        PrinticularApplication.restorePrinticularOrder(null)
        // A fresh WorkManager for this test's app, with its own threads as on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build()
        )
    }

    @Test
    fun freshInstallStartInitialisesSdkAgainstBackend() {
        val prefs = app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)

        // The test writes neither value itself, so both must come from the application's start-up,
        // read from the same preferences file the SDK is given.
        assertEquals(BuildConfig.VERSION_NAME, prefs.getString("FirstAppOpenVersion", null))
        assertEquals(BuildConfig.PRINTICULAR_CLIENT_KEY, SharedPreferencesInteractor().readClientData(prefs).clientKey)
        // getClientByCountry suspends, hence runBlocking; the client comes from the backend
        // started in startBackend, whose answer names this upload bucket.
        val client = runBlocking { PrinticularSDK.shared(prefs).getClientByCountry("us", "US", null) }
        assertEquals("photo-uploads-stub", client?.uploadBucket)
    }

    @Test
    fun uploadWorkSendsLocalPhotosAndMapsReturnedUrls() {
        val prefs = app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        val client = runBlocking { PrinticularSDK.shared(prefs).getClientByCountry("us", "US", null) }
        // As the start-up client call of the first screen does.
        prefs.edit().putString(PrinticularSDK.S3_BUCKET, client?.uploadBucket).apply()
        // Items are added to the shared order object, whose line items the test later reads back
        // for their upload URLs.
        val order = PrinticularApplication.getPrinticularOrder()
        order.client = client
        // Any product will do; two order items with one line item each give two images to upload.
        val product = client!!.printServices!!.first().products!!.first()
        val photos = (1..2).map { index -> localPhoto(index) }
        photos.forEach { photo ->
            order.v2OrderItems.add(PhotoFirstOrderItem(photo).apply { addLineItem(PhotoFirstLineItem(product, null)) })
        }

        // KEEP leaves an already enqueued upload of the same unique name in place instead of
        // starting a second one.
        UploadWorker.startBackgroundUpload(app, ExistingWorkPolicy.KEEP)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(UploadWorker.UNIQUE_WORK_NAME_UPLOAD))

        // zip pairs each order item with the photo it was built from, relying on v2OrderItems
        // keeping insertion order and holding only these two items.
        order.v2OrderItems.zip(photos).forEach { (orderItem, photo) ->
            val image = orderItem.lineItems.single().images.single()
            val prefix = "https://photo-uploads-stub.s3.amazonaws.com/"
            assertTrue(image.externalUrl, image.externalUrl!!.startsWith(prefix))
            // The object key is the URL minus the bucket prefix; the bytes stored under it must
            // equal the local file's.
            val stored = backend.uploadedFile("photo-uploads-stub", image.externalUrl!!.removePrefix(prefix))
            assertArrayEquals(File(photo.fileLocation).readBytes(), stored!!.toFile().readBytes())
            assertTrue(photo.isUploaded)
        }
    }

    @Test
    fun cartIsSavedAndRestoredThroughRetainerAndReceiver() {
        val photos = (1..2).map { index -> localPhoto(index) }
        photos.forEach { PrinticularApplication.getPrinticularOrder().v2OrderItems.add(PhotoFirstOrderItem(it)) }
        // The second photo's file is removed before saving, so the restored cart is expected to
        // hold only the first item.
        File(photos[1].fileLocation).delete()

        OrderRetainerWorker.orderRetainerSave(app)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork("order_retainer_work"))

        val receiver = OrderRetainerBroadcastReceiver()
        var completed = false
        receiver.setOnComplete { completed = true }
        // Registered before loading so the completion signal sent while the order loads has a
        // receiver; RECEIVER_NOT_EXPORTED limits it to broadcasts from within the app.
        app.registerReceiver(receiver, OrderRetainerBroadcastReceiver.intentFilter(), Context.RECEIVER_NOT_EXPORTED)
        val restored = OrderRetainerWorker.getRetainer(app).loadOrder(app).blockingGet()
        // Runs what was posted to the main thread, where Robolectric delivers broadcasts, before
        // completed is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(completed)
        assertEquals(listOf(photos[0]), restored.map { (it as PhotoFirstOrderItem).originalPhoto })
        assertEquals(photos[0].fileLocation, (restored.single() as PhotoFirstOrderItem).originalPhoto.fileLocation)
    }

    private fun localPhoto(index: Int): Photo {
        // Each file holds 2048 bytes where byte i is (i * index) cut to a byte: for index 1 the
        // values run 0..255 and repeat, for index 2 byte 200 is 400 - 256 = 144, read as -112. The
        // two photos therefore differ, so a mix-up in the upload would show in the byte
        // comparison.
        val file = File(app.filesDir, "photo$index.jpg").apply { writeBytes(ByteArray(2048) { (it * index).toByte() }) }
        val uri = Uri.fromFile(file)
        return Photo("local_$index", uri, uri, SourceTypeEnum.LOCAL, "image/jpeg").apply {
            localFileUriString = uri.toString()
            width = 1200
            height = 800
        }
    }

    /**
     * Lets the unique work run (its network constraint met) and runs the main looper until it has
     * finished, for at most 60 seconds.
     */
    private fun awaitUniqueWork(name: String): WorkInfo.State {
        val workManager = WorkManager.getInstance(app)
        // Only work already enqueued under this name gets its constraints met; work enqueued after
        // this call would still wait on them.
        workManager.getWorkInfosForUniqueWork(name).get().forEach {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
        }
        val deadline = System.currentTimeMillis() + 60_000
        var state: WorkInfo.State? = null
        // Polls every 50 ms, idling the main looper each round so callbacks posted there run, for
        // up to 60 000 ms, about 1 200 rounds.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // lastOrNull takes the newest entry of the unique chain; a null or unfinished state
            // keeps the loop going.
            state = workManager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
            if (state != null && state.isFinished) return state
            Thread.sleep(50)
        }
        throw AssertionError("$name did not finish: $state")
    }

    companion object {
        /**
         * Shared by all tests of the class; lateinit, so any use before startBackend throws.
         */
        private lateinit var backend: BackendStub

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = BackendStub.start()
            // The base URL is published under printicular.backend before the first test's
            // application is created, and cleared again in stopBackend.
            System.setProperty("printicular.backend", backend.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend.stop()
            System.clearProperty("printicular.backend")
        }
    }
}
