package com.zenvatia.printicularandroid.screen.productpromo.view

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.productpromo.viewmodel.ProductPromoViewModel

/**
 * Hosts the product promo screen for the product list whose key the intent carries.
 */
class ProductPromoActivity : DynamicLinkActivityKotlin() {

    companion object {
        const val PRODUCT_LIST_KEY = "product_list_key"
    }

    private val viewModel: ProductPromoViewModel by viewModels {
        ProductPromoViewModel.provideFactory(getSdk(), sPrinticularOrder, tracker)
    }

    override fun getAnalyticsName(): String = "ProductPromo"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base activity has already restarted the app when its data is missing.
        if (!isAppReady) return

        viewModel.loadContent(intent.getStringExtra(PRODUCT_LIST_KEY).orEmpty())
        setContent { Content(viewModel) { onBackPressed() } }
    }
}
