/*
 * Tests each photo source of the add-photos screen against a class-wide BackendStub and a fake
 * media store. setUp registers EditingTest.GalleryProvider under the MediaStore authority. It
 * inserts three 4000x3000 JPEG rows, two in Camera and one in Screenshots, with DATE_ADDED 1 to 3,
 * and resets the static order. openAddPhotos walks from the launcher to AddPhotosActivity. The
 * grid, tab and tap helpers reach into its fragments, which are tagged with the EnumSourceType
 * name. Each test picks photos or products and checks the order singleton, the cart strip or the
 * on-screen count.
 */
package com.zenvatia.printicularandroid.screen.addphotos

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.tabs.TabLayout
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.screen.editing.EditingTest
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
import java.io.File

/**
 * Adding photos from the launcher against the backend stand-in: the device gallery (with and
 * without the media permission), Google Photos through the picker, designer prints with a filter,
 * and fixed products.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AddPhotosTest {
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

    @Before
    fun setUp() {
        driver = AppDriver()
        WorkManagerTestInitHelper.initializeTestWorkManager(driver.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PrinticularApplication.restorePrinticularOrder(null)
        // The provider gives ids 1 to 3 in insertion order, which here equal DATE_ADDED, and it
        // lists rows newest first.
        Robolectric.setupContentProvider(EditingTest.GalleryProvider::class.java, MediaStore.AUTHORITY)
        listOf("Camera" to 1L, "Camera" to 2L, "Screenshots" to 3L).forEach { (bucket, added) ->
            val file = File(driver.app.cacheDir, "img$added.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            driver.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DATA, file.path)
                put(MediaStore.Images.Media.WIDTH, 4000)
                put(MediaStore.Images.Media.HEIGHT, 3000)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket)
                put(MediaStore.Images.Media.ORIENTATION, 0)
                put(MediaStore.Images.Media.DATE_ADDED, added)
            })
        }
    }

    /** From the launcher: the first screen, Photo Prints, delivery, the add-photos screen. */
    private fun openAddPhotos(): AddPhotosActivity {
        driver.launch()
        driver.runUntil { driver.screenTexts().contains("[Photo Prints]") }
        driver.click("Photo Prints")
        // Photo Prints either opens AddPhotosActivity directly or first asks about Delivery. The
        // wait ends on whichever comes first, and Delivery is clicked only in the second case.
        driver.runUntil { driver.top is AddPhotosActivity || driver.screenTexts().contains("[Delivery]") }
        if (driver.top !is AddPhotosActivity) driver.click("Delivery")
        driver.runUntil { driver.top is AddPhotosActivity }
        return driver.top as AddPhotosActivity
    }

    /**
     * The !! fails the test at once if no fragment with that source's tag was ever added.
     */
    private fun grid(activity: Activity, tag: EnumSourceType): RecyclerView =
        (activity as AddPhotosActivity).supportFragmentManager.findFragmentByTag(tag.name)!!.requireView().findViewById(R.id.rv_thumbnails)

    private fun selectTab(activity: Activity, title: String) {
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout_sources)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
    }

    private fun tapGridItem(grid: RecyclerView, position: Int) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out yet, so the
        // tap waits for the row.
        driver.runUntil { grid.findViewHolderForAdapterPosition(position) != null }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun galleryAlbumsAndPhotosShowAndTwoSelectedGoIntoOrderAndCart() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = openAddPhotos()
        // The local grid must count the three inserted photos, and the album names must be listed.
        driver.runUntil { grid(activity, EnumSourceType.LOCAL).adapter?.itemCount == 3 }
        assertTrue(driver.screenTexts().containsAll(listOf("All Photos", "Camera", "Screenshots")))

        val grid = grid(activity, EnumSourceType.LOCAL)
        tapGridItem(grid, 0)
        tapGridItem(grid, 1)
        driver.runUntil { driver.screenTexts().contains("2 items in your order") }
        val items = PrinticularApplication.getPrinticularOrder().v2OrderItems
        // Newest first means position 0 is id 3 (DATE_ADDED 3) and position 1 is id 2, so the
        // order holds local_3 then local_2 in tap order.
        assertEquals(listOf("local_3", "local_2"), items.map { (it as PhotoFirstOrderItem).originalPhoto.id })
        // Both selections must also appear in the cart strip.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rv_cart).adapter!!.itemCount)
    }

    @Test
    fun withoutPermissionAsksForItAndPartialAccessShowsBanner() {
        val activity = openAddPhotos()
        driver.runUntil { driver.screenTexts().contains("[Allow access]") }
        driver.click("Allow access")
        // lastRequestedPermission records the code and permissions the activity asked for, and the
        // test answers it by hand below.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_MEDIA_IMAGES))

        // The user shares only some photos (Android 14).
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        // Results pair by index with the requested permissions: -1 is PERMISSION_DENIED and 0 is
        // PERMISSION_GRANTED. Only READ_MEDIA_IMAGES is checked to be in the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, 0))
        // With only user-selected access, the local grid must reach four items and show the
        // partial-access banner.
        driver.runUntil { grid(activity, EnumSourceType.LOCAL).adapter?.itemCount == 4 }
        assertTrue(driver.screenTexts().contains("Missing some photos? Allow access to more"))
    }

    @Test
    fun googlePhotosPickerSessionAddsPickedPhotos() {
        val activity = openAddPhotos()
        selectTab(activity, "Google Photos")
        driver.runUntil { driver.screenTexts().contains("[Sign in]") }
        driver.click("Sign in")
        // After Sign in, the driver's pickInBrowser goes through the picker. The grid must then
        // hold more than one item.
        driver.pickInBrowser(activity)
        driver.runUntil { (grid(activity, EnumSourceType.GOOGLE_PHOTOS).adapter?.itemCount ?: 0) > 1 }

        val grid = grid(activity, EnumSourceType.GOOGLE_PHOTOS)
        tapGridItem(grid, 1)
        tapGridItem(grid, 2)
        driver.runUntil { PrinticularApplication.getPrinticularOrder().v2OrderItems.size == 2 }
        // Each picked photo's URI must start with the stub's base URL, so its image comes from the
        // backend, not the device.
        assertTrue(PrinticularApplication.getPrinticularOrder().v2OrderItems.all { (it as PhotoFirstOrderItem).originalPhoto.uri.toString().startsWith(backend.baseUrl()) })
    }

    @Test
    fun designerPrintsPageInCategoryFilterNarrowsThemAndTwoGoIntoCart() {
        val activity = openAddPhotos()
        selectTab(activity, "Designer prints")
        // A first page of at least 100 designs is awaited. Scrolling to its last item must load
        // more, so itemCount grows past that first size.
        driver.runUntil { (grid(activity, EnumSourceType.WALL_ART).adapter?.itemCount ?: 0) >= 100 }
        val grid = grid(activity, EnumSourceType.WALL_ART)
        val firstPage = grid.adapter!!.itemCount
        grid.scrollToPosition(firstPage - 1)
        driver.runUntil { grid.adapter!!.itemCount > firstPage }

        shadowOf(activity).clickMenuItem(R.id.action_wall_art_filter)
        driver.runUntil { driver.screenTexts().contains("Floral") }
        driver.click("Floral")
        // The filter must leave at least one design and fewer than the first page held.
        driver.runUntil { grid.adapter!!.itemCount in 1 until firstPage }
        val shown = (activity.supportFragmentManager.findFragmentByTag(EnumSourceType.WALL_ART.name) as PhotoGridFragment).loadedPhotos
        // The cast throws unless every loaded photo is a DesignerPrintsPhoto, and each must carry
        // a template category named Floral.
        assertTrue(shown.all { photo -> (photo as DesignerPrintsPhoto).templateCategories.any { it.category?.name == "Floral" } })

        // Two designs are two photos of the order.
        tapGridItem(grid, 0)
        tapGridItem(grid, 1)
        // Two designs tapped must count as two items in the order.
        driver.runUntil { driver.screenTexts().contains("2 items in your order") }
    }

    @Test
    fun fixedProductFromGridLandsInCart() {
        val activity = openAddPhotos()
        selectTab(activity, "Gifts & stickers")
        // Because this is a lambda, each call looks up the fragment and its view again. This
        // fragment's tag is PRODUCTS, not an EnumSourceType name.
        val products = { activity.supportFragmentManager.findFragmentByTag("PRODUCTS")!!.requireView().findViewById<RecyclerView>(R.id.rv_thumbnails) }
        driver.runUntil { (products().adapter?.itemCount ?: 0) > 0 }
        tapGridItem(products(), 0)
        driver.runUntil { driver.screenTexts().contains("1 item in your order") }
        // The double single() requires exactly one order item with one line item, whose product's
        // category id is 23 or 36.
        assertTrue(PrinticularApplication.getPrinticularOrder().v2OrderItems.single().lineItems.single().product!!.categoryId in listOf(23, 36))
    }
}
