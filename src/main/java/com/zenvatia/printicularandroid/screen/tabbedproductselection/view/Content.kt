/*
 * Builds the tabbed product selection screen from the view model's UI state. It shows a top bar
 * with the list's name, a spinner while loading, and then a scrollable tab row above a two-column
 * grid of templates for the chosen tab. The grid's groups come from viewModel.getProductGroups for
 * the selected child list. Tapping a template gives the view model the group and the line item,
 * then starts EditTemplateActivity for the first order item. TemplateItem draws one grid cell and
 * only reports the click.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.viewmodel.TabbedProductSelectionViewModel

/**
 * One tab per child list of the category's product list; a tab shows the templates of its product
 * groups. Choosing a template puts its product and template in the cart and opens the editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Content(
    viewModel: TabbedProductSelectionViewModel,
    onBackPressed: () -> Unit
) {
    val uiState = viewModel.uiState.value
    val context = LocalContext.current
    // Child entries without a product list are dropped, and with no product list there are no
    // tabs.
    val tabs = uiState.productList?.childProductListLists?.mapNotNull { it.childProductList } ?: listOf()
    // The tab choice survives recomposition but, since it uses remember rather than
    // rememberSaveable, not a configuration change.
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = uiState.productList?.displayName.orEmpty()) },
                navigationIcon = {
                    IconButton(onClick = onBackPressed, content = ComposableSingletons.lambda1360422286)
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            if (uiState.isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colorResource(R.color.colorAccent))
                }
            } else {
                // With no tabs, the tab row is left out and the grid below stays empty.
                if (tabs.isNotEmpty()) {
                    ScrollableTabRow(selectedTabIndex = selectedTabIndex, edgePadding = dimensionResource(R.dimen.default_padding)) {
                        tabs.forEachIndexed { index, tab ->
                            Tab(
                                selected = index == selectedTabIndex,
                                onClick = { selectedTabIndex = index },
                                text = { Text(text = tab.displayName.orEmpty()) }
                            )
                        }
                    }
                }
                // getOrNull keeps an index beyond the current tabs from throwing; in that case the
                // grid is empty.
                val productGroups = tabs.getOrNull(selectedTabIndex)?.let { viewModel.getProductGroups(it) } ?: listOf()
                // Each template is paired with its group, in group order. A group with two
                // templates followed by a group with one gives three cells, and the first two
                // share the first group.
                val templates = productGroups.flatMap { group -> group.productTemplates.map { group to it } }
                LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize()) {
                    items(templates) { (productGroup, productTemplate) ->
                        TemplateItem(productTemplate) {
                            // The group must hold at least one product, because first() throws
                            // NoSuchElementException on an empty list.
                            val product = productGroup.products.first()
                            // The group is set before the line item is assigned for its first
                            // product and the chosen template.
                            viewModel.setProductGroup(productGroup)
                            viewModel.assignLineItem(product, productTemplate)
                            // assignLineItem leaves the chosen product's item first in the order.
                            context.startActivity(
                                EditTemplateActivity.getIntent(
                                    context = context,
                                    orderItemIndex = 0,
                                    lineItemIndex = 0,
                                    category = product.categoryId.toString(),
                                    handle = product.id.toString(),
                                    filePath = null
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One grid cell: the template's thumbnail with its name below, all of it a single click target.
 */
@Composable
private fun TemplateItem(productTemplate: ProductTemplate, onClick: () -> Unit) {
    val defaultPadding = dimensionResource(R.dimen.default_padding)
    // padding comes before clickable, so the touch area is only the content inside the padding,
    // not the margin around it.
    Column(
        modifier = Modifier
            .padding(defaultPadding)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A square cell scaled with Fit, so the whole thumbnail shows without cropping. The
        // placeholder stands in while it loads.
        AsyncImage(
            model = productTemplate.thumbnail?.url ?: "",
            contentDescription = productTemplate.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            placeholder = painterResource(R.drawable.img_placeholder),
            contentScale = ContentScale.Fit
        )
        // A missing name shows as empty text under the image.
        Text(
            text = productTemplate.name.orEmpty(),
            modifier = Modifier.padding(top = defaultPadding),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
