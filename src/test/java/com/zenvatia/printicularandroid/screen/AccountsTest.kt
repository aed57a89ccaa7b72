/*
 * Drives the app through AppDriver from its launcher, against a BackendStub server shared by the
 * class, through three flows: an account from registration to deletion, the order history with
 * sorting, details and reorders, and the settings for saved details and country. Each test gets a
 * fresh AppDriver, a test WorkManager with a two-thread executor, cleared SDK statics and an empty
 * order, and the backend reports a US IP country. Steps are chained by clicking visible texts and
 * waiting with runUntil for the next activity or text. Verification codes, placed orders and
 * priced requests are read back from the backend to check what the app sent.
 */
package com.zenvatia.printicularandroid.screen

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.galvaren.printicularsdk.model.jsonapi.V2PaymentPayInStore
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.zenvatia.printicularandroid.AppDriver
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.changepassword.view.ChangePasswordActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.confirmation.ConfirmationActivity
import com.zenvatia.printicularandroid.screen.deleteaccount.view.DeleteAccountActivity
import com.zenvatia.printicularandroid.screen.forgotpassword.view.ForgotPasswordActivity
import com.zenvatia.printicularandroid.screen.login.view.LoginActivity
import com.zenvatia.printicularandroid.screen.orderdetails.view.OrderDetailsActivity
import com.zenvatia.printicularandroid.screen.orderlist.view.OrderListActivity
import com.zenvatia.printicularandroid.screen.orderlist.view.OrderListViewHolder
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.screen.profile.view.ProfileActivity
import com.zenvatia.printicularandroid.screen.register.view.RegisterActivity
import com.zenvatia.printicularandroid.screen.registerconfirm.view.RegisterConfirmActivity
import com.zenvatia.printicularandroid.screen.resetpassword.view.ResetPasswordActivity
import com.zenvatia.printicularandroid.screen.settings.view.SettingsActivity
import com.zenvatia.printicularandroid.screen.verification.view.ForgotPasswordVerificationActivity
import com.zenvatia.printicularandroid.screen.verification.view.RegistrationVerificationActivity
import com.zenvatia.printicularandroid.service.workmanger.UploadWorker
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Accounts, order history and settings, run from the launcher against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountsTest {
    /**
     * Started once before the class and stopped after it; its base URL is set as the
     * printicular.backend property before any test's app starts.
     */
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

    /**
     * Created anew in setUp; every helper below acts on its top activity and dialog.
     */
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        // Built first: its init clears the order and SDK statics and runs Compose's pending
        // main-dispatcher work before anything else happens.
        driver = AppDriver()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            driver.app,
            Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build()
        )
        // Each test is a new process: no order and no SDK objects in memory yet.
        PrinticularApplication.restorePrinticularOrder(null)
        PrinticularSDK::class.java.getDeclaredField("sPrinticularSDK").apply { isAccessible = true }.set(null, null)
        UserAccountSdk::class.java.getDeclaredField("sdk").apply { isAccessible = true }.set(null, null)
        // Reset per test to the US, the country the settings test starts from before it switches
        // to Canada.
        backend.setIpCountry("US", "United States")
    }

    /**
     * Throws when no activity is open or the id is not on the top screen; the view must be an
     * EditText.
     */
    private fun type(id: Int, text: String) = driver.top!!.findViewById<EditText>(id).setText(text)

    /**
     * AppDriver lists clickable texts in brackets, so this requires the entry to be clickable, not
     * just any text, on the first screen.
     */
    private fun firstScreenShows(entry: String) =
        driver.top is ChooseCategory2Activity && driver.screenTexts().contains("[$entry]")

    /**
     * Waits for the error text, then closes the dialog showing it, if any, so later typing and
     * clicks reach the screen below.
     */
    private fun refusedWith(message: String) {
        driver.runUntilShows(message)
        driver.dialog()?.dismiss()
    }

    /** Clicks the list row (in the dialog on top) that shows [text]. */
    private fun clickRowOf(text: String) {
        // Depth-first search for the first TextView whose text equals the given one exactly,
        // children taken in index order.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var row = find(driver.dialog()!!.window!!.decorView)
        // Walks up from the text to the nearest clickable ancestor, the row that takes the click;
        // when none is found the !! below fails.
        while (row != null && !row.isClickable) row = row.parent as? View
        row!!.performClick()
    }

    private fun logIn(email: String, password: String) {
        // The first click opens the login screen from the first screen; the second presses that
        // screen's own button of the same text.
        driver.click("Log in")
        driver.runUntil { driver.top is LoginActivity }
        type(R.id.edit_text_login_email, email)
        type(R.id.edit_text_login_password, password)
        driver.click("Log in")
    }

    private fun logOut() {
        driver.click("Profile")
        driver.runUntil { driver.top is ProfileActivity }
        driver.click("Log out")
        driver.runUntil { firstScreenShows("Log in") }
    }

    @Test
    fun accountFromRegistrationToDeletion() {
        val email = "ann@example.com"
        driver.launch()
        driver.runUntil { firstScreenShows("Log in") }

        // register: e-mail, the code the server sent (a wrong one is refused), a password
        driver.click("Log in")
        driver.runUntil { driver.top is LoginActivity }
        driver.click("Create an account")
        driver.runUntil { driver.top is RegisterActivity }
        type(R.id.edit_text_register_email, email)
        driver.click("Send code")
        driver.runUntil { driver.top is RegistrationVerificationActivity }
        val code = backend.lastCodeSentTo(email)
        // Picks a code that is sure to differ from the real one: if the sent code is 000000 it
        // types 111111, otherwise 000000.
        type(R.id.edit_text_verification_code, if (code == "000000") "111111" else "000000")
        driver.click("Verify")
        refusedWith("The code is wrong or has expired")
        type(R.id.edit_text_verification_code, code)
        driver.click("Verify")
        driver.runUntil { driver.top is RegisterConfirmActivity }
        type(R.id.edit_text_password, "first-secret")
        type(R.id.edit_text_password_confirm, "first-secret")
        driver.click("Save password")
        // Saving the password also logs the new account in, since the first screen then offers
        // Profile instead of Log in.
        driver.runUntil { firstScreenShows("Profile") }
        logOut()

        // log in: a wrong password is refused
        logIn(email, "not-the-secret")
        // Only the password is typed again; the e-mail typed by logIn is expected to stay in its
        // field.
        refusedWith("Wrong e-mail address or password")
        type(R.id.edit_text_login_password, "first-secret")
        driver.click("Log in")
        driver.runUntil { firstScreenShows("Profile") }

        // change the password, then log in with the new one
        driver.click("Profile")
        driver.runUntil { driver.top is ProfileActivity }
        driver.click("Change password")
        driver.runUntil { driver.top is ChangePasswordActivity }
        type(R.id.edit_text_password, "second-secret")
        type(R.id.edit_text_password_confirm, "second-secret")
        driver.click("Save password")
        driver.runUntil { driver.top is ProfileActivity }
        // Logs out by hand instead of calling logOut, which would first click Profile on the first
        // screen.
        driver.click("Log out")
        driver.runUntil { firstScreenShows("Log in") }
        logIn(email, "second-secret")
        driver.runUntil { firstScreenShows("Profile") }
        logOut()

        // forgotten password: the code, then a new password, which logs in
        driver.click("Log in")
        driver.runUntil { driver.top is LoginActivity }
        driver.click("Forgot password?")
        driver.runUntil { driver.top is ForgotPasswordActivity }
        type(R.id.edit_text_register_email, email)
        driver.click("Send code")
        driver.runUntil { driver.top is ForgotPasswordVerificationActivity }
        type(R.id.edit_text_verification_code, backend.lastCodeSentTo(email))
        driver.click("Verify")
        driver.runUntil { driver.top is ResetPasswordActivity }
        type(R.id.edit_text_password, "third-secret")
        type(R.id.edit_text_password_confirm, "third-secret")
        driver.click("Save password")
        driver.runUntil { firstScreenShows("Profile") }

        // profile: the name is saved on the server
        driver.click("Profile")
        // Waits until the profile screen has filled in the account's e-mail before the name and
        // phone are typed.
        driver.runUntil {
            driver.top is ProfileActivity && driver.top!!.findViewById<EditText>(R.id.edit_text_profile_email).text.toString() == email
        }
        type(R.id.edit_text_profile_name, "Ann Example")
        type(R.id.edit_text_profile_phone, "5551234567")
        driver.click("Save")
        val prefs = driver.app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        // Polls the account SDK until its client user carries the new name.
        driver.runUntil { UserAccountSdk.getInstance(prefs).getClientUser()?.name == "Ann Example" }
        driver.top!!.onBackPressed()
        driver.runUntil { firstScreenShows("Settings") }

        // delete the account from the settings: it can no longer log in
        driver.click("Settings")
        driver.runUntil { driver.top is SettingsActivity }
        // The delete entry is clicked through its view id, not through a text.
        driver.top!!.findViewById<View>(R.id.si_delete_account).performClick()
        driver.runUntil { driver.top is DeleteAccountActivity }
        type(R.id.edit_text_delete_email, email)
        driver.click("Delete my account")
        driver.runUntil { firstScreenShows("Log in") }
        // The last password set before deletion is now refused with the same message as a wrong
        // password.
        logIn(email, "third-secret")
        refusedWith("Wrong e-mail address or password")
    }

    @Test
    fun orderHistoryListsSortsShowsAndReorders() {
        val prefs = driver.app.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        val email = "bob@example.com"
        // an account, logged in on this device, with two orders: a pickup and a dearer delivery
        runBlocking {
            val users = UserAccountSdk.getInstance(prefs)
            users.register(email)
            val token = users.verifyCode(backend.lastCodeSentTo(email), email, true)!!.token
            users.registerConfirm(token, "bob-secret")
            val sdk = PrinticularSDK.shared(prefs)
            val region = sdk.getClientByCountry("us", "US", null)!!.defaultRegion!!
            val services = region.clientRegionPrintServices!!.mapNotNull { it.printService }
            // Print services are picked by id from the default region: one for pickup at a store,
            // one for delivery to an address.
            val pickup = services.first { it.id == "2" }
            val delivery = services.first { it.id == "21" }
            fun items(service: com.galvaren.printicularsdk.model.jsonapi.base.IPrintService, quantity: Int) =
                listOf(V2LineItem().apply {
                    setProduct(service.products!!.first() as V2Product)
                    setQuantity(quantity)
                })
            // The first store the backend returns near these coordinates; the pickup order needs
            // one, the delivery order passes null.
            val store = sdk.getV2Stores(47.61, -122.33, pickup, null, null).first()
            sdk.postV2Order(false, "Bob", "Example", "5551234567", email, null, null, null, null, "US", null,
                "app", "1", "USD", pickup as com.galvaren.printicularsdk.model.jsonapi.V2PrintService, "UTC", store, null,
                V2PaymentPayInStore(), items(pickup, 1), null, null, null, null, false)
            // Keeps the two orders' times at least a second apart, so the newest-first and Oldest
            // sorts below have one right answer.
            Thread.sleep(1_100)
            sdk.postV2Order(false, "Bob", "Example", "5551234567", email, "1 Pike St", null, "Seattle", "WA", "US", "98101",
                "app", "1", "USD", delivery as com.galvaren.printicularsdk.model.jsonapi.V2PrintService, "UTC", null, null,
                V2PaymentPayInStore(), items(delivery, 5), null, null, null, null, false)
        }
        // Labels as the list shows them, in the order the backend received the orders: pickup
        // first, delivery second.
        val placed = backend.placedOrders().map { "Order PP-" + it.path("id").asText() }

        driver.launch()
        driver.runUntil { firstScreenShows("Order history") }
        driver.click("Order history")
        driver.runUntil { driver.top is OrderListActivity && driver.screenTexts().count { it.startsWith("Order PP-") } == 2 }

        fun rows() = driver.screenTexts().filter { it.startsWith("Order PP-") }
        assertEquals(placed.reversed(), rows())
        // each row dated
        val today = SimpleDateFormat(OrderListViewHolder.DEFAULT_DATE_FORMAT, Locale.getDefault()).format(Date())
        assertEquals(driver.screenTexts().toString(), 2, driver.screenTexts().count { it == today })
        // Worked through: placed is [pickup, delivery] and the default list, newest first, is
        // [delivery, pickup]. Oldest gives placed. The delivery order (five items plus a delivery
        // charge) costs more, so high to low gives placed reversed and low to high gives placed
        // again.
        driver.click("Oldest")
        driver.runUntil { rows() == placed }
        driver.click("Price: high to low")
        driver.runUntil { rows() == placed.reversed() }
        driver.click("Price: low to high")
        driver.runUntil { rows() == placed }

        // details of the delivery order: its address; reorder fills the cart and opens the place-order screen
        driver.click(placed.last())
        driver.runUntil { driver.top is OrderDetailsActivity && driver.screenTexts().contains("[Reorder]") }
        assertTrue(driver.screenTexts().toString(), driver.screenTexts().any { it.contains(today) })
        assertTrue(driver.top!!.findViewById<View>(R.id.layout_delivery_address).visibility == View.VISIBLE)
        driver.click("Reorder")
        driver.runUntil { driver.top is PlaceOrderNewActivity }
        val cart = BaseActivityKotlin.sPrinticularOrder
        assertTrue(cart.getReOrder())
        assertEquals(1, cart.v2OrderItems.size)
        // priced for the past order's address: 5 x $0.29, the $5.99 delivery charge, 8% tax
        driver.runUntilShows("$8.04")
        assertTrue(driver.screenTexts().toString(), driver.screenTexts().containsAll(listOf("$1.45", "Delivery", "$5.99", "$0.60")))
        // The last dry-run request the backend received must carry the past order's street and
        // city.
        val priced = backend.dryRunRequests().last().path("data").path("attributes")
        assertEquals("1 Pike St Seattle", priced.path("addressLine1").asText() + " " + priced.path("city").asText())
        driver.top!!.onBackPressed()
        driver.runUntil { driver.top is OrderDetailsActivity }
        driver.top!!.onBackPressed()

        // details of the pickup order: its items and its store; its reorder is placed, the past photo uploaded again
        driver.runUntil { driver.top is OrderListActivity }
        val list = driver.top!!.findViewById<RecyclerView>(R.id.recycler_view_orders)
        // After the low-to-high sort, row 0 is the cheaper pickup order; it is clicked through its
        // view holder.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The × appears once the item lines with their quantities are on screen.
        driver.runUntil { driver.top is OrderDetailsActivity && driver.screenTexts().any { it.contains("×") } }
        assertTrue(driver.top!!.findViewById<View>(R.id.layout_pickup_address).visibility == View.VISIBLE)
        driver.runUntil { driver.screenTexts().contains("[Reorder]") }
        driver.click("Reorder")
        // with several payment methods the app asks for one first
        driver.runUntil { driver.top is PlaceOrderNewActivity || driver.screenTexts().contains("Pay in store") }
        if (driver.top !is PlaceOrderNewActivity) clickRowOf("Pay in store")
        driver.runUntil { driver.top is PlaceOrderNewActivity && driver.screenTexts().any { it.startsWith("Ready for pickup") } }
        type(R.id.edit_text_name, "Bob Example")
        type(R.id.edit_text_email, email)
        type(R.id.edit_text_phone, "2065550100")
        // Counted just before placing, so the check at the end sees exactly one new order.
        val placedBefore = backend.placedOrders().size
        driver.click("Place order")
        val work = WorkManager.getInstance(driver.app)
        // Waits for the upload work to be enqueued, then meets its constraints: the test
        // WorkManager runs constrained work only after that.
        driver.runUntil { work.getWorkInfosForUniqueWork(UploadWorker.UNIQUE_WORK_NAME_UPLOAD).get().isNotEmpty() }
        work.getWorkInfosForUniqueWork(UploadWorker.UNIQUE_WORK_NAME_UPLOAD).get().forEach {
            WorkManagerTestInitHelper.getTestDriver(driver.app)!!.setAllConstraintsMet(it.id)
        }
        driver.runUntil { driver.top is ConfirmationActivity }
        assertEquals(placedBefore + 1, backend.placedOrders().size)
    }

    @Test
    fun settingsDeleteSavedDetailsAndChangeTheCountry() {
        // A preferences file apart from the SDK's, written with commit so the values are on disk
        // before launch.
        val details = driver.app.getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)
        details.edit().putString("UserName", "Ann").putString("LastName", "Example").putString("StripeCustomerId:2", "cus_1").commit()
        driver.launch()
        driver.runUntil { firstScreenShows("Posters") }
        driver.click("Settings")
        driver.runUntil { driver.top is SettingsActivity }
        assertTrue(driver.screenTexts().toString(), driver.screenTexts().contains("Version 20.10.0 (2247)"))

        // saved details: every key of them goes, the card's customer id (saved per print service) too
        driver.top!!.findViewById<View>(R.id.si_details).findViewById<View>(R.id.iv_settings_item_icon_end).performClick()
        driver.runUntil { driver.screenTexts().contains("[Delete]") }
        driver.click("Delete")
        driver.runUntil { driver.screenTexts().contains("No saved details") }
        // The card key StripeCustomerId:2 is matched by prefix, since such keys end in a print
        // service id.
        assertTrue(details.all.keys.none { it == "UserName" || it == "LastName" || it.startsWith("StripeCustomerId") })

        // the country
        driver.top!!.findViewById<View>(R.id.si_location).performClick()
        driver.runUntil { driver.dialog() != null && driver.screenTexts().contains("[Canada]") }
        driver.click("Canada")
        // Waits until the app's stored country code has changed, not just until the dialog closes.
        driver.runUntil { driver.app.getCountryCode() == "CA" }
        driver.top!!.onBackPressed()
        // After the change, the first screen offers Canvas but no longer Posters.
        driver.runUntil { firstScreenShows("Canvas") && !driver.screenTexts().contains("[Posters]") }
    }
}
