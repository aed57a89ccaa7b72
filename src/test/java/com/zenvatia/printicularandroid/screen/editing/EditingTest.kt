/*
 * Covers size choice, the cart preview, the template editor and the photo-book editor, reached
 * from the launcher. It runs against a BackendStub shared by the class and a GalleryProvider
 * serving the media store. setUp gives each test a new AppDriver, a Coil loader that decodes with
 * BitmapFactory and a synchronous WorkManager. It also resets the order, clears the PrinticularSDK
 * singleton, grants the media permission and registers a new provider. addPhotosFrom writes real
 * PNG files into the provider, walks to AddPhotosActivity and taps the given number of photos in
 * grid order. Each test then checks the line items of the order singleton.
 */
package com.zenvatia.printicularandroid.screen.editing

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getStaticPageCount
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.bookedit.view.PhotoBookEditActivity
import com.zenvatia.printicularandroid.screen.bookedit.view.PhotoBookPageListAdapter
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.edittemplates.view.adapters.SelectDesignAdapter
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.screen.productdesignselection.view.DesignAdapter
import com.zenvatia.printicularandroid.screen.zoomedcart.ZoomedCartActivity
import com.zenvatia.printicularandroid.ui.filtersupport.FilterType
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.ImageRegionConfiguration
import com.zenvatia.printicularandroid.ui.thumbnailfragment.model.TextRegionConfiguration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/**
 * Sizing and editing from the launcher against the backend stand-in: the choose-size screen (sizes
 * with prices, quantity, crop) and the cart preview, the template editor of a card (designs,
 * text, filter), and the photo-book editor (page order, page photo, custom cover).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
// A fixed order, so that a run repeats the last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class EditingTest {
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

    /** The device's media store: the rows inserted, newest first, and their photo files to read. */
    class GalleryProvider : ContentProvider() {
        /**
         * Rows are kept in insertion order. A row's _ID is its 1-based position here: insert
         * assigns it and openFile searches by it.
         */
        private val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The incoming values are copied before _ID is added, so rows.size + 1 is the new
            // row's id: 1 on the first insert.
            rows += ContentValues(values).apply { put(MediaStore.Images.Media._ID, rows.size + 1L) }
            // rows.size already counts the new row, so the returned URI ends in the same id.
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // Only selectionArgs is used, as a list of allowed MIME types, and every row passes
            // when there are none. selection and sortOrder are ignored, and rows always come
            // newest first by DATE_ADDED.
            rows.filter { selectionArgs == null || it.getAsString(MediaStore.Images.Media.MIME_TYPE) in selectionArgs }
                .sortedByDescending { it.getAsLong(MediaStore.Images.Media.DATE_ADDED) }
                .forEach { row -> cursor.addRow(projection!!.map { row.get(it) }.toTypedArray()) }
            return cursor
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The URI's last segment is the row id. An unknown id throws FileNotFoundException,
            // which is what ContentResolver callers catch.
            val row = rows.firstOrNull { it.getAsLong(MediaStore.Images.Media._ID) == ContentUris.parseId(uri) }
                ?: throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(File(row.getAsString(MediaStore.Images.Media.DATA)), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri): String = "image/png"
        /**
         * Nothing is ever deleted or updated, and both calls report zero rows.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    private lateinit var driver: AppDriver
    private val order get() = PrinticularApplication.getPrinticularOrder()

    @Before
    fun setUp() {
        driver = AppDriver()
        // Robolectric has no native ImageDecoder: photos are decoded with BitmapFactory, as on older devices.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(driver.app).components { add(BitmapFactoryDecoder.Factory()) }.build())
        WorkManagerTestInitHelper.initializeTestWorkManager(driver.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PrinticularApplication.restorePrinticularOrder(null)
        // PrinticularSDK keeps its instance in a static; each test's app starts afresh.
        PrinticularSDK::class.java.getDeclaredField("sPrinticularSDK").apply { isAccessible = true }.set(null, null)
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // setupContentProvider creates a new provider for each test, so ids and DATE_ADDED start
        // again at 1.
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
    }

    /** Real landscape photos in the device's media store. */
    private fun addGalleryPhotos(count: Int) {
        // Photo i gets DATE_ADDED i + 1, so the provider returns the last inserted photo first.
        repeat(count) { index ->
            val file = File(driver.app.cacheDir, "photo$index.png")
            // A real 400x300 PNG, so BitmapFactory can decode it. WIDTH and HEIGHT repeat that
            // landscape size.
            ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file)
            driver.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DATA, file.path)
                put(MediaStore.Images.Media.WIDTH, 400)
                put(MediaStore.Images.Media.HEIGHT, 300)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera")
                put(MediaStore.Images.Media.ORIENTATION, 0)
                put(MediaStore.Images.Media.DATE_ADDED, index + 1L)
            })
        }
    }

    /** The first screen, a category for delivery ([product] for a product-first category), then [photos] photos picked. */
    private fun addPhotosFrom(category: String, photos: Int, product: String? = null): AddPhotosActivity {
        addGalleryPhotos(photos)
        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity && driver.screenTexts().contains("[$category]") }
        driver.click(category)
        // A category either opens the photo screen at once or asks pickup or delivery first, and
        // Delivery is clicked only when asked.
        driver.runUntil { driver.top is AddPhotosActivity || driver.screenTexts().contains("[Delivery]") }
        if (driver.top !is AddPhotosActivity) driver.click("Delivery")
        // A product-first category shows a size list next. The bracketed text containing product
        // is clicked by its bare label.
        if (product != null) {
            driver.runUntil { driver.screenTexts().any { it.contains(product) } }
            driver.click(driver.screenTexts().first { it.startsWith("[") && it.contains(product) }.removeSurrounding("[", "]"))
        }
        driver.runUntil { driver.top is AddPhotosActivity }
        val activity = driver.top as AddPhotosActivity
        // A lambda, so each call finds the grid of the fragment that is visible at that moment.
        val grid = { activity.supportFragmentManager.fragments.first { it.isVisible }.requireView().findViewById<RecyclerView>(R.id.rv_thumbnails) }
        driver.runUntil { (grid().adapter?.itemCount ?: 0) >= photos }
        // Each position is scrolled to and waited for before the tap, because rows off screen have
        // no view holder. With 20 book photos, most start off screen.
        for (position in 0 until photos) {
            grid().scrollToPosition(position)
            driver.runUntil { grid().findViewHolderForAdapterPosition(position) != null }
            grid().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        // The extra 100 ms lets the app process the last tap before the caller goes on.
        driver.runFor(100)
        return activity
    }

    private fun recycler(view: View, id: Int): RecyclerView = view.findViewById(id)

    /**
     * With an id the tap goes to that child of the row, such as a button or image; without one it
     * goes to the whole row.
     */
    private fun tapRow(recycler: RecyclerView, position: Int, id: Int? = null) {
        driver.runUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        val row = recycler.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById(id)).performClick()
    }

    @Test
    fun chooseSizeShowsPricedSizesKeepsQuantityAndCropAndCartPreviewDeletes() {
        // The size list is per photo, so the 4x6 delivery size appears twice, once for each of the
        // two photos, next to prices in $x.yy form.
        addPhotosFrom("Photo Prints", 2)
        driver.click("Next")
        driver.runUntil { driver.top is ChooseSizeActivity && driver.screenTexts().contains("Photo 2") }
        val texts = driver.screenTexts()
        assertTrue(texts.toString(), texts.count { it == "4x6 Print from Home Delivery" } == 2 && texts.any { it.matches(Regex("\\$\\d+\\.\\d\\d")) })

        val screen = driver.top!!.findViewById<View>(android.R.id.content)
        // The first photo's row is looked up afresh on every call, because the list rebinds it
        // after changes.
        val firstPhoto = { recycler(screen, R.id.recycler_view_order_items).findViewHolderForAdapterPosition(0)!!.itemView }
        // Choosing the size must give the first photo's order item one line item. One tap on
        // ib_plus must then leave its quantity at 2.
        driver.click("4x6 Print from Home Delivery")
        driver.runUntil { order.v2OrderItems[0].lineItems.size == 1 }
        val lineItem = order.v2OrderItems[0].lineItems[0]
        tapRow(recycler(firstPhoto(), R.id.recycler_view_line_items), 0, R.id.ib_plus)
        assertEquals(2, lineItem.quantity)

        // The crop: the line's thumbnail opens it, the photo is turned and kept.
        driver.runUntil { recycler(firstPhoto(), R.id.recycler_view_line_items).findViewHolderForAdapterPosition(0) != null }
        tapRow(recycler(firstPhoto(), R.id.recycler_view_line_items), 0, R.id.iv_photo)
        driver.runUntil { driver.screenTexts().contains("[Rotate]") }
        // The crop screen runs another 500 ms before Rotate is pressed.
        driver.runFor(500)
        driver.click("Rotate")
        driver.click("Done")
        // hasBeenEdited on the first image region shows the crop was saved. The safe calls keep
        // waiting while the page configurations are still missing.
        driver.runUntil {
            lineItem.pageConfigurations?.firstOrNull()?.regionConfigurations?.filterIsInstance<ImageRegionConfiguration>()?.firstOrNull()?.hasBeenEdited == true
        }
        val crop = lineItem.pageConfigurations!!.first().regionConfigurations.filterIsInstance<ImageRegionConfiguration>().first()
        // A quarter turn puts the scale into the skew.
        assertNotEquals(0f, crop.getSkewX())
        assertEquals(2, lineItem.quantity)

        // A print that needs a design: its size opens the design selection, where a design tapped and Add to cart go on the photo.
        driver.click("4x6 Border Print from Home Delivery")
        val designs = { driver.top!!.findViewById<RecyclerView>(R.id.recycler_view_designs) }
        driver.runUntil { (designs()?.adapter as? DesignAdapter)?.loading == false && designs().adapter!!.itemCount > 1 }
        // currentValidTemplates lines up with adapter positions, so the template read at index 1
        // is the one tapped at row 1.
        val design = (designs().adapter as DesignAdapter).listPresenter.currentValidTemplates[1]!!
        tapRow(designs(), 1)
        driver.click("Add to cart")
        // The design becomes a second line item on the first photo's order item.
        driver.runUntil { order.v2OrderItems[0].lineItems.size == 2 }
        assertEquals(design.id, order.v2OrderItems[0].lineItems[1].productTemplate?.id)

        // The cart preview shows the three prints; deleting the one on screen takes its photo out of the order.
        driver.top!!.let { shadowOf(it).clickMenuItem(R.id.action_preview_cart) }
        // Three prints in all, two on the first photo and one on the second, so the preview opens
        // on 1 of 3.
        driver.runUntil { driver.top is ZoomedCartActivity && driver.screenTexts().contains("1 of 3") }
        driver.top!!.findViewById<View>(R.id.btn_delete).performClick()
        // Deleting the shown print must shrink the order from two items to one.
        driver.runUntil { order.v2OrderItems.size == 1 }
    }

    /** A tap (down and up) in the middle of [view], [yFraction] of the way down. */
    private fun tap(view: View, yFraction: Float = 0.5f) {
        // Down at time 0 and up 10 ms later at the same point, with no move in between, counts as
        // a tap. A yFraction of 0.3 aims above the middle.
        val x = view.width / 2f
        val y = view.height * yFraction
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The text: with the design sheet put away, Edit opens the page's text region, Text its words, Done keeps them. */
    private fun enterText(editor: EditTemplateActivity, text: String) {
        driver.click("Design")
        // The 300 ms run lets the design sheet finish closing before Edit is clicked.
        driver.runFor(300)
        driver.click("Edit")
        driver.runUntil { driver.screenTexts().contains("[Text]") }
        driver.click("Text")
        driver.runUntil { editor.findViewById<EditText>(R.id.edit_text_text).visibility == View.VISIBLE }
        editor.findViewById<EditText>(R.id.edit_text_text).setText(text)
        // Done is looked up inside sheet_edit_text, because clicking by the label "Done" could hit
        // the editor's own Done.
        editor.findViewById<View>(R.id.sheet_edit_text).findViewById<View>(R.id.button_done).performClick()
        driver.runFor(200)
    }

    /** A photo into a card from the Cards category, then the template editor of its [size]. */
    private fun openCardEditor(size: String): EditTemplateActivity {
        addPhotosFrom("Cards", 1)
        driver.click("Next")
        driver.runUntil { driver.top is ChooseSizeActivity && driver.screenTexts().contains(size) }
        driver.click(size)
        // Clicking a card size must open the template editor.
        driver.runUntil { driver.top is EditTemplateActivity }
        return driver.top as EditTemplateActivity
    }

    @Test
    fun templateEditorOfCardKeepsDesignTextAndFilterInCartLine() {
        val editor = openCardEditor("5x7 Flat Card from Home Delivery")

        // Designs from the backend: the first design is put on the card, then design 303 is chosen.
        val designs = editor.findViewById<RecyclerView>(R.id.recycler_view_designs)
        // The designs must finish loading with more than two entries. indexOfFirst gives -1 when
        // design 303 is missing, and the index access below then throws.
        driver.runUntil { (designs.adapter as? SelectDesignAdapter)?.isLoading == false && designs.adapter!!.itemCount > 2 }
        val position = (designs.adapter as SelectDesignAdapter).listPresenter.currentValidTemplates.indexOfFirst { it?.id == "303" }
        val chosen = (designs.adapter as SelectDesignAdapter).listPresenter.currentValidTemplates[position]!!
        designs.scrollToPosition(position)
        tapRow(designs, position)
        val page = editor.findViewById<RecyclerView>(R.id.recycler_view_thumbnails)
        // The page must be laid out again after the design change before text and photo edits can
        // reach it.
        driver.runUntil { page.findViewHolderForAdapterPosition(0) != null }

        enterText(editor, "Happy birthday Ana")

        // The photo: a tap on its region opens the photo sheet; a filter, then Done.
        driver.runUntil { page.findViewHolderForAdapterPosition(0) != null }
        // The tap lands 30% down the page's selection view, where it must hit the photo region to
        // open the image sheet.
        tap(page.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.selection_view), 0.3f)
        driver.runUntil { editor.findViewById<View>(R.id.sheet_edit_image).visibility == View.VISIBLE }
        val filters = editor.findViewById<View>(R.id.sheet_edit_image).findViewById<RecyclerView>(R.id.recycler_view_filters)
        // Filter rows follow FilterType's ordinal order, so BLACK_AND_WHITE.ordinal is its row
        // position.
        tapRow(filters, FilterType.BLACK_AND_WHITE.ordinal)
        editor.findViewById<View>(R.id.sheet_edit_image).findViewById<View>(R.id.button_done).performClick()

        driver.click("Add to cart")
        driver.runUntil { driver.top is ChooseSizeActivity }
        // The card must hold exactly one line item, carrying the design, the text and the filter.
        val lineItem = order.v2OrderItems[0].lineItems.single()
        assertEquals(chosen.id, lineItem.productTemplate?.id)
        val regions = lineItem.pageConfigurations!!.first().regionConfigurations
        assertEquals("Happy birthday Ana", regions.filterIsInstance<TextRegionConfiguration>().first().currentSettings.text)
        assertEquals(FilterType.BLACK_AND_WHITE, regions.filterIsInstance<ImageRegionConfiguration>().first().getFilterType())
    }

    @Test
    fun landscapeDesignOfLicensedPrintIsLaidOutLandscapeAndTakesText() {
        // Licensed prints go from the category to a named print and then straight to the editor,
        // with no photo picked first.
        driver.launch()
        driver.runUntil { driver.top is ChooseCategory2Activity && driver.screenTexts().contains("[Barbie]") }
        driver.click("Barbie")
        driver.runUntil { driver.screenTexts().contains("[Barbie Sparkle Print]") }
        driver.click("Barbie Sparkle Print")
        driver.runUntil { driver.top is EditTemplateActivity }
        val editor = driver.top as EditTemplateActivity
        val page = editor.findViewById<RecyclerView>(R.id.recycler_view_thumbnails)
        driver.runUntil { page.findViewHolderForAdapterPosition(0) != null }
        val frame = page.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_frame)
        // The frame of a landscape design must be wider than tall. The width x height message
        // shows the sizes when it is not.
        assertTrue("${frame.width}x${frame.height}", frame.width > frame.height)

        enterText(editor, "Hi Ines")
        // A null error on the text field means the editor raised no complaint about the entered
        // text.
        assertEquals(null, editor.findViewById<EditText>(R.id.edit_text_text).error)
        // The editor's own Done returns to the size screen here, not Add to cart.
        driver.click("Done")
        driver.runUntil { driver.top is ChooseSizeActivity }
        val regions = order.v2OrderItems[0].lineItems.single().pageConfigurations!!.first().regionConfigurations
        assertEquals("Hi Ines", regions.filterIsInstance<TextRegionConfiguration>().single().currentSettings.text)
    }

    @Test
    fun foldedCardIsDesignedOnFrontInsideAndBackAndPriced() {
        val editor = openCardEditor("5x7 Folded Card from Home Delivery")

        // The front design and the inside and back pages; each chosen in the page strip, then given its words.
        val pages = editor.findViewById<RecyclerView>(R.id.recycler_view_page_thumbnails)
        // The strip must be visible with four pages: front, inside left, inside right and back.
        driver.runUntil { pages.visibility == View.VISIBLE && pages.adapter?.itemCount == 4 }
        // Pages 1, 3 and 0 get text in that order. Page 2 is never edited, so it keeps the
        // design's own words, which are the third entry expected below.
        tapRow(pages, 1)
        enterText(editor, "Dear Grandma Lou,")
        tapRow(pages, 3)
        enterText(editor, "Printed with love in Ohio")
        tapRow(pages, 0)
        enterText(editor, "Happy 90th, Lou!")
        driver.click("Add to cart")
        driver.runUntil { driver.top is ChooseSizeActivity }
        val lineItem = order.v2OrderItems[0].lineItems.single()
        val configurations = lineItem.pageConfigurations!!
        // Page configurations run front, inside left, inside right, back, the same as strip
        // positions 0 to 3. That is how each entered text lands at its index.
        assertEquals(listOf("card-front", "card-inside-left", "card-inside-right", "card-back"), configurations.map { it.selectedTemplate?.templateType })
        val texts = configurations.map { page -> page.regionConfigurations.filterIsInstance<TextRegionConfiguration>().single().currentSettings.text }
        assertEquals(listOf("Happy 90th, Lou!", "Dear Grandma Lou,", "With love", "Printed with love in Ohio"), texts)

        // Priced with the order.
        driver.click("Continue")
        // Continue must price the order. The place-order screen shows the price, and the stub's
        // last dry-run request must name the product id in quotes.
        driver.runUntil { driver.top is PlaceOrderNewActivity && driver.screenTexts().any { it.contains("3.49") } }
        val priced = backend.dryRunRequests().last().toString()
        assertTrue(priced, priced.contains("\"224\""))
    }

    @Test
    fun bookEditorKeepsPageOrderAndPagePhotoChange() {
        addPhotosFrom("Photo Books", 20, product = "8x8 Photo Book")
        driver.click("Next")
        driver.runUntil { driver.top is PhotoBookEditActivity }
        val editor = driver.top as PhotoBookEditActivity
        val pages = editor.findViewById<RecyclerView>(R.id.recycler_view_pages)
        val lineItem = order.v2OrderItems[0].lineItems[0]
        // More than 20 rows are awaited because the info row and the fixed pages come before the
        // 20 photo pages.
        driver.runUntil { (pages.adapter?.itemCount ?: 0) > 20 }
        // Page k (k > 0) is at adapter position firstPage + k, after the info row and fixed pages.
        val firstPage = lineItem.product!!.getStaticPageCount()
        // toList copies the photos, so the expected orders below stay the starting order after the
        // move.
        val photos = lineItem.photos.toList()

        // A page dragged two places on.
        val adapter = pages.adapter as PhotoBookPageListAdapter
        // Moving page 1 to page 3 shifts pages 2 and 3 back by one, so photos [0, 1, 2, 3] become
        // [0, 2, 3, 1].
        adapter.insert(firstPage + 1, firstPage + 3)
        adapter.moved(firstPage + 1, firstPage + 3)
        adapter.notifyDataSetChanged()
        assertEquals(listOf(photos[0], photos[2], photos[3], photos[1]), lineItem.photos.take(4))

        // The photo of page 1 (the moved page's old place): a tap opens it, then another photo takes its place.
        pages.scrollToPosition(firstPage + 1)
        driver.runUntil { pages.findViewHolderForAdapterPosition(firstPage + 1) != null }
        tap(pages.findViewHolderForAdapterPosition(firstPage + 1)!!.itemView.findViewById(R.id.selection_view))
        driver.runUntil { editor.findViewById<View>(R.id.sheet_edit_image).visibility == View.VISIBLE }
        // What picking a photo after Replace photo does (the picker sheet's endless animations keep Robolectric's looper busy).
        val file = File(driver.app.cacheDir, "photo20.png").apply { ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
        // Replacing photos[2] puts photo-20 at index 1 of the line item's photos.
        editor.replacePhoto(photos[2], Photo("photo-20", Uri.fromFile(file), Uri.fromFile(file), SourceTypeEnum.LOCAL, "image/png").apply { width = 400; height = 300 })

        // The custom cover: Cover opens the template editor on the book, a design picked there and Done make the cover.
        val cover = editor.findViewById<View>(R.id.button_cover)
        driver.runUntil { cover.visibility == View.VISIBLE }
        cover.performClick()
        driver.runUntil { driver.top is EditTemplateActivity }
        val designs = driver.top!!.findViewById<RecyclerView>(R.id.recycler_view_designs)
        // The cover designs must finish loading with more than one entry. The one at index 1 is
        // tapped and must become the cover.
        driver.runUntil { (designs.adapter as? SelectDesignAdapter)?.isLoading == false && designs.adapter!!.itemCount > 1 }
        assertTrue(driver.screenTexts().contains("[Photo Books designs]"))
        val design = (designs.adapter as SelectDesignAdapter).listPresenter.currentValidTemplates[1]!!
        tapRow(designs, 1)
        driver.runFor(200)
        // Save is pressed by id, and the test waits for this same book editor instance to be back
        // on top.
        driver.top!!.findViewById<View>(R.id.button_save).performClick()
        driver.runUntil { driver.top === editor }

        driver.click("Add to cart")
        // The extra 500 ms lets Add to cart finish before the line item is read.
        driver.runFor(500)
        assertEquals(design.id, lineItem.designerPrintTemplateId)
        assertEquals(design.id, lineItem.pageConfigurations!![0].selectedTemplate?.id)
        val picked = lineItem.photos[1]
        assertEquals("photo20.png", picked.uri.lastPathSegment)
        // Index 1 holds the new photo, giving [photos[0], new, photos[3], photos[1]], and page
        // configuration 1 must point at it too.
        assertEquals(listOf(photos[0], picked, photos[3], photos[1]), lineItem.photos.take(4))
        assertEquals(picked, lineItem.pageConfigurations!![1].photo)
    }
}
