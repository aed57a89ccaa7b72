/*
 * The rows, their presenters and the Continue button all read the shared order sPrinticularOrder,
 * so nothing is copied and a change is shown by binding again. Each row builds fresh presenters
 * whose callbacks lead back here, to open an editor or to call refresh. Editors run either as a
 * separate activity, which changes the order and is picked up in onResume, or as a fragment placed
 * in the creative controller container on the back stack. Hiding that container goes with every
 * pop of the back stack.
 */
package com.zenvatia.printicularandroid.screen.choosesize

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ActivityChooseSizeBinding
import com.zenvatia.printicularandroid.databinding.ItemChooseSizeOrderItemBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.presenter.LineItemListPresenter
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.presenter.SizeListPresenter
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.view.CreativeControllerLineItemAdapter
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.view.SizeAdapter
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.productcategoryselection.view.ProductCategorySelectionFragment
import com.zenvatia.printicularandroid.screen.productdesignselection.view.ProductDesignSelectionFragment
import com.zenvatia.printicularandroid.screen.zoomedcart.ZoomedCartActivity
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

/**
 * Choosing sizes (the creative controller): one row per photo of the cart with the products chosen
 * for it (thumbnail, quantity, price) and the sizes that can still be added. Tapping a thumbnail
 * opens its crop, a product that needs editing opens its editor, and Continue goes on to placing
 * the order.
 */
class ChooseSizeActivity : DynamicLinkActivityKotlin(), CreativeControllerFragmentCallbacks {

    /**
     * Set only in onCreate, after the ready check; onResume makes the same check first, so refresh
     * never reaches an unset binding.
     */
    private lateinit var binding: ActivityChooseSizeBinding
    /**
     * Holds no list of its own: every count and bind reads the order, so notifyDataSetChanged is
     * enough after any change.
     */
    private val orderItemAdapter = OrderItemAdapter()

    override fun getAnalyticsName(): String = "ChooseSizeScreen"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app is not ready the layout is never set, and every later step that needs the
        // binding is skipped.
        if (!isAppReady) return

        binding = ActivityChooseSizeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.recyclerViewOrderItems.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewOrderItems.adapter = orderItemAdapter
        // Whether this button can be pressed is decided in refresh.
        binding.buttonContinue.setOnClickListener {
            logPrintButtonClicked()
            checkPaymentMethodAvailability()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isAppReady) return
        // Editors started from here change the order, so every row is bound again.
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_choose_size, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_preview_cart) {
            startActivity(Intent(this, ZoomedCartActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by the fragments that were handed this activity through setCallbacks; the container
     * is hidden and the order is not rebound.
     */
    override fun onCancel() {
        showCreativeControllerContainer(false)
    }

    /**
     * The parameters are not read: the product has already gone into the order, so popping the
     * fragment, hiding its container and rebinding every row is all that is left.
     */
    override fun onProductAdded(orderItem: V2OrderItem, product: IProduct?, isAdded: Boolean) {
        supportFragmentManager.popBackStack()
        showCreativeControllerContainer(false)
        refresh()
    }

    /**
     * Rebinding builds new presenters for every row. Continue is enabled when at least one photo
     * has a line item; two photos with none give a disabled button.
     */
    private fun refresh() {
        orderItemAdapter.notifyDataSetChanged()
        val hasLineItems = sPrinticularOrder.v2OrderItems.any { it.lineItems.isNotEmpty() }
        binding.buttonContinue.isEnabled = hasLineItems
    }

    /**
     * Opens the editor of a line item: its template editor when it carries a design or needs
     * editing, else the crop of the product category screen.
     */
    private fun openLineItem(orderItemPosition: Int, lineItemPosition: Int) {
        // Positions can be out of range; the last size callback passes indexOf, which gives -1 for
        // a missing line item, and getOrNull(-1) ends here with nothing opened.
        val lineItem = sPrinticularOrder.v2OrderItems.getOrNull(orderItemPosition)?.lineItems?.getOrNull(lineItemPosition) ?: return
        val product = lineItem.product ?: return
        // A line item with a template, or a product whose metadata asks for editing, reopens in
        // the template editor at its own position; any other goes to the category selection
        // fragment.
        if (lineItem.productTemplate != null || product.productMetaData?.requiresEditing() == true) {
            openTemplateEditor(orderItemPosition, lineItemPosition, product)
        } else {
            showCreativeControllerFragment(
                ProductCategorySelectionFragment.newInstance(orderItemPosition, lineItemPosition, product.categoryId, product.id)
                    .apply { setCallbacks(this@ChooseSizeActivity) }
            )
        }
    }

    /**
     * A product that needs editing before it can be added: cards, books and calendars have their
     * template editor, other designed products (mugs, licensed prints) the design selection.
     */
    private fun openProductEditor(orderItemPosition: Int, product: IProduct) {
        // Category id 3 or 20, a photo book, or a template category override go to the template
        // editor with NEW_LINE_ITEM; a product with category id 5 and none of these gets the
        // design selection fragment.
        if (product.categoryId in TEMPLATE_EDITOR_CATEGORY_IDS || product.isPhotoBookProduct() || product.templateCategoryOverride != null) {
            openTemplateEditor(orderItemPosition, NEW_LINE_ITEM, product)
        } else {
            showCreativeControllerFragment(
                ProductDesignSelectionFragment.newInstance(orderItemPosition, NEW_LINE_ITEM, product.categoryId, product.id)
                    .apply { setCallbacks(this@ChooseSizeActivity) }
            )
        }
    }

    private fun openTemplateEditor(orderItemPosition: Int, lineItemPosition: Int, product: IProduct) {
        // The editor is given positions and ids rather than objects and works on the order itself;
        // when it closes, onResume rebinds the rows.
        startActivity(
            EditTemplateActivity.getIntent(
                this,
                orderItemPosition,
                lineItemPosition,
                product.categoryId.toString(),
                product.id,
                null
            )
        )
    }

    /**
     * Shown before the transaction, so the fragment never lands in a hidden container; the back
     * stack entry lets onBackPressed and onProductAdded remove it again.
     */
    private fun showCreativeControllerFragment(fragment: Fragment) {
        showCreativeControllerContainer(true)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_creative_controller, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun showCreativeControllerContainer(show: Boolean) {
        binding.flCreativeController.visibility = if (show) View.VISIBLE else View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While a fragment is open, back closes only that fragment and its container instead of
        // leaving the screen.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            showCreativeControllerContainer(false)
        } else {
            super.onBackPressed()
        }
    }

    private inner class OrderItemAdapter : RecyclerView.Adapter<OrderItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemViewHolder =
            OrderItemViewHolder(ItemChooseSizeOrderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: OrderItemViewHolder, position: Int) = holder.bind(position)

        override fun getItemCount(): Int = sPrinticularOrder.v2OrderItems.size
    }

    /**
     * One photo of the cart: its line items and the sizes that can be added to it.
     */
    private inner class OrderItemViewHolder(private val itemBinding: ItemChooseSizeOrderItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        /**
         * Layout managers are set once per holder; the adapters are replaced on every bind.
         */
        init {
            itemBinding.recyclerViewLineItems.layoutManager = LinearLayoutManager(this@ChooseSizeActivity)
            itemBinding.recyclerViewSizes.layoutManager =
                LinearLayoutManager(this@ChooseSizeActivity, LinearLayoutManager.HORIZONTAL, false)
        }

        /**
         * The adapter position is captured in the callbacks, so positions stay right only because
         * refresh rebinds every row after a change.
         */
        fun bind(position: Int) {
            val orderItem = sPrinticularOrder.v2OrderItems[position]
            val order = sPrinticularOrder
            // Photos are numbered from 1: position 0 shows as photo 1.
            itemBinding.textViewPhotoTitle.text = getString(R.string.choose_size_photo_title, position + 1)

            // Tapping a line item opens it by position within this photo; any change to the line
            // items calls refresh, so totals and Continue follow.
            itemBinding.recyclerViewLineItems.adapter = CreativeControllerLineItemAdapter(
                LineItemListPresenter(
                    orderItem,
                    getCurrentCountry(),
                    order.printService,
                    order.store,
                    FirebaseSettings.enablePriceDisplay(this@ChooseSizeActivity),
                    tracker,
                    { lineItemPosition -> openLineItem(position, lineItemPosition) },
                    { refresh() }
                )
            )

            // Read on every bind, so the category in force when the row is bound is the one handed
            // to the sizes.
            val selectedCategory: CategoryListItem? = GeneralUtils.getSelectedCategory(this@ChooseSizeActivity)
            // Callbacks in order: refresh after a change, show the add size label only when at
            // least one size is offered, open the editor of a product that needs editing, and open
            // a line item by position or by the item itself.
            itemBinding.recyclerViewSizes.adapter = SizeAdapter(
                SizeListPresenter(
                    tracker,
                    orderItem,
                    PrintServiceUtils.getProducts(this@ChooseSizeActivity, order),
                    FirebaseSettings.enableCreativeProductSelector(this@ChooseSizeActivity),
                    selectedCategory,
                    { refresh() },
                    { sizeCount ->
                        itemBinding.textViewAddSize.visibility = if (sizeCount > 0) View.VISIBLE else View.GONE
                    },
                    { product -> openProductEditor(position, product) },
                    { lineItemPosition -> openLineItem(position, lineItemPosition) },
                    { _, lineItem -> openLineItem(position, orderItem.lineItems.indexOf(lineItem)) }
                )
            )
        }
    }

    companion object {
        /**
         * Line item position meaning the product is not in the order yet, passed to the editors
         * for a new product.
         */
        private const val NEW_LINE_ITEM = -1

        /**
         * Categories whose products are made in the template editor: cards and calendars.
         */
        private val TEMPLATE_EDITOR_CATEGORY_IDS = listOf(3, 20)
    }
}
