/*
 * Supplies the per-index cell renderer for a non-staggered lazy photo grid. For each index it
 * takes the photo from the fixed list and draws a NonStaggeredPhotoGridItem with the shared
 * placeholder, drag-select state and click handler. Whether the cell shows as selected comes from
 * the view model through a derived state.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.CustomDragSelectState
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

// Content of a single item in the non-staggered photo grid
class NonStaggeredPhotoGridItemContent(
	private val items: List<Photo>,
	private val placeholder: Painter,
	private val dragSelectState: CustomDragSelectState,
	private val onClick: (Photo) -> Unit,
	private val viewModel: PhotoDataSourceViewModel
) : @Composable LazyGridItemScope.(Int) -> Unit {

	@Composable
	override fun invoke(scope: LazyGridItemScope, index: Int) {
		// The index must lie within items, or the lookup throws, so the grid's item count has to
		// match items.size.
		val item = items[index]
		// derivedStateOf re-runs the selection check when snapshot state it reads changes, and it
		// signals recomposition only when the Boolean result differs.
		val isSelected = remember { derivedStateOf { viewModel.isPhotoSelected(item) } }
		NonStaggeredPhotoGridItem(
			item = item,
			placeholder = placeholder,
			isSelected = isSelected.value,
			dragSelectState = dragSelectState,
			onClick = remember(onClick) { { onClick(it) } }
		)
	}
}
