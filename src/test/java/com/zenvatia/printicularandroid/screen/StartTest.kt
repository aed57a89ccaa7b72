/*
 * Launches the app through AppDriver against a BackendStub server that every test in the class
 * shares. The tests then check the first screen, the static order and the stub's counters. The
 * companion starts the stub once and publishes its URL in the printicular.backend system property.
 * JUnit only builds each test instance, and with it the driver rule, after that has happened.
 * setUp gives WorkManager a synchronous executor and resets the stub's IP country and maintenance
 * flag, so every test starts from the same backend answers. Tests that need a second start build
 * another AppDriver and close it themselves.
 */
package com.zenvatia.printicularandroid.screen

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvaren.core.models.SourceTypeEnum
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.maintenance.view.MaintenanceActivity
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker
import com.zenvatia.printicularandroid.service.workmanger.MaintenanceWorker
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * The app's start from its launcher against the backend stand-in: country, first screen, saved
 * cart, maintenance, forced update and promotions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    companion object {
        private lateinit var backend: BackendStub

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = BackendStub.start()
            // The property is in place before the first test instance and its AppDriver are
            // created, because @BeforeClass runs ahead of both.
            System.setProperty("printicular.backend", backend.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    /**
     * JUnit builds a new instance for every test, so each test gets its own AppDriver.
     */
    @get:Rule
    val driver = AppDriver()

    @Before
    fun setUp() {
        // With a SynchronousExecutor, work runs on the calling thread as soon as its constraints
        // are released through the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            driver.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The stub outlives each test, so the country and maintenance flag that tests change are
        // put back before every test.
        backend.setIpCountry(null, null)
        backend.setMaintenance(false)
    }

    /**
     * Clickable texts appear in square brackets in screenTexts, so "Canvas" must show up as
     * "[Canvas]".
     */
    private fun firstScreenShows(vararg categories: String) =
        driver.top is ChooseCategory2Activity && driver.screenTexts().containsAll(categories.map { "[$it]" })

    @Test
    fun freshInstallPicksCountryByIpAndSecondStartKeepsIt() {
        backend.setIpCountry("CA", "Canada")
        // The count is read before launch, so the assertion below proves that this start made
        // exactly one IP lookup.
        val lookups = backend.ipLookups()
        driver.launch()
        driver.runUntil { firstScreenShows("Photo Prints", "Canvas") }
        assertEquals(lookups + 1, backend.ipLookups())
        assertEquals("CA", driver.app.getCountryCode())

        // The stub now answers another country. The lookup count must stay the same, so the second
        // start reuses the saved country instead of asking again.
        backend.setIpCountry("US", "United States")
        val secondStart = AppDriver()
        secondStart.launch()
        secondStart.runUntil { secondStart.top is ChooseCategory2Activity && secondStart.screenTexts().contains("[Canvas]") }
        assertEquals(lookups + 1, backend.ipLookups())
        assertTrue(secondStart.screenTexts().none { it == "[Posters]" })
        secondStart.closeAll()
    }

    @Test
    fun skipAndTimeoutOpenTheFirstScreenOnce() {
        val splash = driver.launch()
        splash.findViewById<View>(R.id.button_skip).performClick()
        driver.runUntil { driver.top is ChooseCategory2Activity }
        val firstScreen = driver.top
        // the cart load times out after 3 s
        driver.runFor(3_500)
        // This is an identity check, not a type check. After the 3 s timeout has passed (3.5 s
        // run), any second ChooseCategory2Activity would replace this instance and fail the test.
        assertTrue(driver.top === firstScreen)
    }

    @Test
    fun savedCartIsRestored() {
        val photo = Photo("photo-1", Uri.parse(backend.baseUrl() + "/files/img/sample.jpg"), null, SourceTypeEnum.GOOGLE, "image/jpeg")
        val order = PrinticularApplication.getPrinticularOrder()
        order.v2OrderItems.add(PhotoFirstOrderItem(photo))
        // blockingAwait makes sure the save has finished before restorePrinticularOrder(null)
        // runs. That is the same call the other test classes make in setUp.
        OrderRetainerWorker.getRetainer(driver.app).saveOrder(order).blockingAwait()
        PrinticularApplication.restorePrinticularOrder(null)

        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity }
        val items = PrinticularApplication.getPrinticularOrder().v2OrderItems
        // The only photo item on the first screen must be the saved one, so it can only have come
        // from the retainer's copy.
        assertEquals(listOf("photo-1"), items.map { (it as PhotoFirstOrderItem).originalPhoto.id })
    }

    @Test
    fun maintenanceScreenShowsUntilMaintenanceEnds() {
        backend.setMaintenance(true)
        driver.launch()
        driver.runUntil { driver.top is MaintenanceActivity && driver.screenTexts().contains("Maintenance") }

        // The worker polls while maintenance lasts...
        val workManager = WorkManager.getInstance(driver.app)
        // single() requires exactly one work entry under the unique maintenance name. Releasing
        // its constraints runs it at once on the synchronous executor.
        val testDriver = WorkManagerTestInitHelper.getTestDriver(driver.app)!!
        val work = workManager.getWorkInfosForUniqueWork(MaintenanceWorker.UNIQUE_WORK_NAME_MAINTENANCE).get().single()
        testDriver.setAllConstraintsMet(work.id)
        driver.runUntil { true }
        // The stub still reports maintenance, so running the work must leave MaintenanceActivity
        // on top.
        assertTrue(driver.top is MaintenanceActivity)

        // ...and Retry checks again at once: the app goes back to the first screen once it is over.
        backend.setMaintenance(false)
        driver.click("Retry")
        val retry = workManager.getWorkInfosForUniqueWork(MaintenanceWorker.UNIQUE_WORK_NAME_MAINTENANCE).get().single()
        // Retry must enqueue a new request under the same unique name, which the different id
        // proves. Releasing that request leads to the first screen once the stub reports no
        // maintenance.
        assertNotEquals(work.id, retry.id)
        testDriver.setAllConstraintsMet(retry.id)
        driver.runUntil { firstScreenShows("Photo Prints", "Canvas") }
    }

    @Test
    fun blacklistedVersionShowsUpdateDialog() {
        // The regex matches versions starting "20.10.". setUp never resets the blacklist, so the
        // finally block writes a list back for the later tests in the class.
        backend.setVersionBlacklist(listOf("20\\.10\\..*"))
        try {
            driver.launch()
            driver.runUntil { driver.dialog()?.findViewById<View>(R.id.button_okay_got_it) != null }
        } finally {
            backend.setVersionBlacklist(listOf("19.4.0", "20.9.1"))
        }
    }

    @Test
    fun promotionLinkShowsPromoDialogOnceCouponUnused() {
        val link = Uri.parse("photoprintsplus://promo?promotion_id=promo-1")
        driver.launch(link)
        driver.runUntilShows("Spring sale")
        assertTrue(driver.screenTexts().contains("[Shop now]"))
        driver.click("Later")

        // With the coupon used, the same link offers nothing.
        driver.app.getSharedPreferences("PromoCouponKey", Context.MODE_PRIVATE).edit().putString("SPRING10", "SPRING10").commit()
        val again = AppDriver()
        again.launch(link)
        again.runUntil { again.top is ChooseCategory2Activity && again.screenTexts().contains("[Canvas]") }
        // The extra 1.5 s gives a delayed promo dialog time to appear before the null check.
        again.runFor(1_500)
        assertNull(again.dialog()?.findViewById<View>(R.id.text_view_promo_title))
        again.closeAll()
    }
}
