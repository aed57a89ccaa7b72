/*
 * Lists the logged-in user's orders as the view of an OrderListContract presenter. onCreate sends
 * a logged-out user to login before building anything. Otherwise it creates the presenter and
 * fetches orders in a coroutine, and the presenter answers through loadOrderList. The radio group
 * drives sorting: SORT_ORDERS maps each button id to the name handed to
 * OrderListRecyclerViewAdapter, and a change re-sorts through the adapter without asking the
 * presenter again.
 */
package com.zenvatia.printicularandroid.screen.orderlist.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityOrderListBinding
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.login.view.LoginActivity
import com.zenvatia.printicularandroid.screen.orderlist.OrderListContract
import com.zenvatia.printicularandroid.screen.orderlist.presenter.OrderListPresenter
import kotlinx.coroutines.launch

/**
 * The logged-in user's orders, sorted newest first, oldest first or by price; a row opens the
 * order's details.
 */
class OrderListActivity : DynamicLinkActivityKotlin(), OrderListContract.View, AlwaysReadyActivity {

    companion object {
        /** The sort orders OrderListRecyclerViewAdapter knows, by their radio button. */
        private val SORT_ORDERS = linkedMapOf(
            R.id.radio_button_newest to "Newest",
            R.id.radio_button_oldest to "Oldest",
            R.id.radio_button_price_highest to "Price Highest",
            R.id.radio_button_price_lowest to "Price Lowest"
        )
    }

    private lateinit var binding: ActivityOrderListBinding
    lateinit var presenter: OrderListContract.Presenter
    /**
     * Null until the first loadOrderList; later loads reuse the same adapter.
     */
    private var adapter: OrderListRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val sdk = UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE))
        if (!sdk.isLoggedIn()) {
            // revertToLoginScreen calls finish inside onCreate, so Android skips onResume and
            // onPause and the uninitialised presenter is never touched.
            revertToLoginScreen("")
            return
        }
        presenter = OrderListPresenter(sdk)
        initViews()
        presenter.subscribe(this)
        launch {
            presenter.getOrders()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun initViews() {
        setSupportActionBar(binding.layoutToolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_order_list)
        binding.recyclerViewOrders.layoutManager = LinearLayoutManager(this)
        // Checked before the listener is attached, so this default logs no event and triggers no
        // refresh.
        setSortOrder("Newest")
        binding.radioGroupSort.setOnCheckedChangeListener { _, _ ->
            tracker.logEvent(
                category = AnalyticsInterface.Category.USER_INTERACTION,
                subCategory = AnalyticsInterface.SubCategory.ORDER,
                action = "sort_order_list",
                label = getSortOrder()
            )
            // Does nothing until the first list has arrived, since the adapter is still null.
            refreshOrderList()
        }
    }

    override fun getSortOrder(): String =
        SORT_ORDERS[binding.radioGroupSort.checkedRadioButtonId] ?: "Newest"

    override fun setSortOrder(sortOrder: String) {
        // An unknown name changes nothing. Checking a new button fires the change listener, so a
        // call after initViews also logs a sort event and re-sorts.
        SORT_ORDERS.entries.firstOrNull { it.value == sortOrder }?.let { binding.radioGroupSort.check(it.key) }
    }

    override fun loadOrderList(orders: List<V2Order>) {
        val current = adapter
        // The first load creates the adapter with the list; later loads hand the new list to the
        // existing adapter with the current sort order.
        if (current == null) {
            adapter = OrderListRecyclerViewAdapter(orders, getSortOrder())
            binding.recyclerViewOrders.adapter = adapter
        } else {
            current.sortOrder = getSortOrder()
            current.sortOrderList(orders)
        }
        // An empty list hides the list and shows the no-orders text.
        if (orders.isEmpty()) hideOrderList() else showOrderList()
    }

    override fun refreshOrderList() {
        adapter?.let {
            it.sortOrder = getSortOrder()
            it.sortOrderList()
        }
    }

    override fun showOrderList() {
        binding.recyclerViewOrders.visibility = View.VISIBLE
        binding.textViewNoOrders.visibility = View.GONE
    }

    override fun hideOrderList() {
        binding.recyclerViewOrders.visibility = View.GONE
        binding.textViewNoOrders.visibility = View.VISIBLE
    }

    override fun revertToLoginScreen(errorMessage: String) {
        // finish closes this screen, so back from login doesn't reopen it.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun getAnalyticsName() = "OrderListActivity"
}
