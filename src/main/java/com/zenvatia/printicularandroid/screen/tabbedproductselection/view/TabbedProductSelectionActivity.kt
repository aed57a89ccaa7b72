/*
 * Shows the tabbed product selection screen in Compose. It builds the view model from the SDK, the
 * shared BaseActivityKotlin order and the tracker, hands it the product list extra from the
 * launching intent, and then sets the content with a back handler.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

class TabbedProductSelectionActivity : DynamicLinkActivityKotlin(), AlwaysReadyActivity, BaseCoroutine {
    private lateinit var viewModel: TabbedProductSelectionViewModel

    companion object {
        const val PRODUCT_LIST_KEY = "product_list_key"
    }

    override fun getAnalyticsName(): String = "ChooseProduct"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app is not ready, the method returns before the view model is created, so
        // viewModel stays uninitialised and no content is set.
        if (!isAppReady) return
        viewModel = ViewModelProvider(
            this,
            TabbedProductSelectionViewModel.Factory.provideFactory(
                sdk = getSdk(),
                printicularOrder = BaseActivityKotlin.sPrinticularOrder,
                tracker = tracker
            )
        )[TabbedProductSelectionViewModel::class.java]
        // getStringExtra gives null when the intent lacks PRODUCT_LIST_KEY, and that null goes to
        // setUp as is. setUp runs before setContent.
        viewModel.setUp(intent.getStringExtra(PRODUCT_LIST_KEY))
        // The back callback given to Content calls onBackPressed.
        setContent { Content(viewModel, { onBackPressed() }) }
    }
}
