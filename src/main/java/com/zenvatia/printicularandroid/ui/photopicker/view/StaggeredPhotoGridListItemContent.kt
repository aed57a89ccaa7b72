/*
 * Renders one cell of a staggered grid backed by a plain list. It takes the photo at the index and
 * draws StaggeredPhotoGridItem with the shared placeholder and view model. The click handler it
 * passes does nothing, so tapping these cells triggers no action from here.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

// Content of a single item in the list-backed staggered photo grid
class StaggeredPhotoGridListItemContent(
	private val items: List<Photo>,
	private val placeholder: Painter,
	private val viewModel: PhotoDataSourceViewModel
) : @Composable LazyStaggeredGridItemScope.(Int) -> Unit {

	@Composable
	override fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
		// An index outside items throws, so the grid's item count must equal items.size.
		val item = items[index]
		StaggeredPhotoGridItem(
			photo = item,
			placeholder = placeholder,
			viewModel = viewModel,
			onClick = remember { { _: Photo -> } }
		)
	}
}
