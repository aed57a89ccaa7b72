/*
 * Renders one cell of a paged staggered grid. It reads the photo from the LazyPagingItems rather
 * than from a list, then draws StaggeredPhotoGridItem with the shared placeholder, the view model
 * and a click handler that does nothing.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.paging.compose.LazyPagingItems

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

// Content of a single item in the paged staggered photo grid
private class StaggeredPhotoGridPagedItemContent(
	private val pagerState: LazyPagingItems<Photo>,
	private val placeholder: Painter,
	private val viewModel: PhotoDataSourceViewModel
) : @Composable LazyStaggeredGridItemScope.(Int) -> Unit {

	@Composable
	override fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
		// Indexing LazyPagingItems returns null while that item's page has not loaded, and it
		// tells the pager which item was accessed so nearby pages get fetched. The photo passed on
		// may therefore be null.
		val item = pagerState[index]
		StaggeredPhotoGridItem(
			photo = item,
			placeholder = placeholder,
			viewModel = viewModel,
			onClick = remember { { _: Photo -> } }
		)
	}
}
