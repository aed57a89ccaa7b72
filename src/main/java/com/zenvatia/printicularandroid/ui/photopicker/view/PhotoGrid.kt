/*
 * Shows the photo picker's grid for one data source, inside a pull-to-refresh box. PhotoGrid adds
 * a session button for Google Photos. For WALL_ART sources it uses a staggered grid; otherwise it
 * uses a square grid. The square grid reads the source's photo list and supports drag selection in
 * multi-select mode. On API 34 and later it also shows a permission card when local access is only
 * partial. The staggered grid shows either paged items from the view model's pager, with loading
 * and error states, or the selected album's photos. Selection lives in the view model, and each
 * tile reads it back to draw a tick.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import coil3.compose.AsyncImage
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.PhotoAlbum
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getActivity
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.LoadingView
import com.zenvatia.printicularandroid.ui.photopicker.model.PhotoDataSource
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.CustomDragSelectState
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.rememberDragSelectState
import com.zenvatia.printicularandroid.ui.photopicker.view.dragselector.dragHandler
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel
import eu.bambooapps.material3.pullrefresh.PullRefreshIndicator
import eu.bambooapps.material3.pullrefresh.PullRefreshState
import eu.bambooapps.material3.pullrefresh.pullRefresh
import eu.bambooapps.material3.pullrefresh.rememberPullRefreshState

@Composable
fun PhotoGrid(
    googlePhotosLoginObserver: GooglePhotosLoginObserver,
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
    onClick: (photo: Photo) -> Unit
) {
    val mContext = LocalContext.current

    var refreshing by remember { mutableStateOf(false) }

    // The pager is nullable, so items can be null. In that case a refresh reloads albums, and the
    // staggered path falls back to the album list.
    val items = viewModel.pager?.collectAsLazyPagingItems()
    // Keyed on items, model and context so a pull never calls refresh on a stale pager.
    // items?.refresh() is null only when items is null, so loadAlbums runs only without a pager.
    // The trailing Unit fixes the lambda's type as () -> Unit whatever loadAlbums returns.
    val onRefresh = remember(items, viewModel, mContext) {
        {
            items?.refresh() ?: viewModel.loadAlbums(mContext)
            Unit
        }
    }
    // The indicator and the pull gesture share this state; the spinner shows only while refreshing
    // is true.
    val state = rememberPullRefreshState(refreshing, onRefresh)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only Google Photos sources get a header above the grid; every other source type adds
        // nothing here.
        when (dataSource.sourceType) {
            EnumSourceType.GOOGLE_PHOTOS -> {
                // Remembered with the same keys the session call captures, so the button always
                // uses the current observer.
                val onButtonClick = remember(
                    viewModel,
                    mContext,
                    googlePhotosLoginObserver
                ) {
                    {
                        viewModel.createSession(mContext, googlePhotosLoginObserver);
                        Unit
                    }
                }
                GoogleSelectMorePhotosView(onButtonClick)
            }

            else -> {}
        }

        // A Box lets the refresh indicator be drawn over whichever grid is chosen.
        Box(modifier = Modifier.fillMaxSize()) {
            if (shouldUseStaggeredGrid(dataSource)) {
                StaggeredGridSelector(
                    dataSource = dataSource,
                    viewModel = viewModel,
                    refreshState = state,
                    items = items,
                    onClick = onClick
                )
            } else {
                // The square grid takes no paging items; it reads source.photos directly.
                NonStaggeredPhotoGrid(
                    dataSource,
                    viewModel,
                    state,
                    onClick
                )
            }

            // Declared after the grid so it draws on top, pinned to the top centre.
            PullRefreshIndicator(
                refreshing,
                state,
                Modifier.align(Alignment.TopCenter)
            )
        }
    }
}


/**
 * Square-tile grid with a fixed column count, drag-to-select in multi-select mode and an optional
 * full-width permission banner.
 */
@Composable
private fun NonStaggeredPhotoGrid(
    source: PhotoDataSource,
    model: PhotoDataSourceViewModel,
    state: PullRefreshState,
    onClick: (Photo) -> Unit
) {
    // Loaded once here and passed to every tile as the image placeholder.
    val painter = painterResource(R.drawable.img_placeholder)
    val spanCount = getSpanCount(source)

    val spacer = dimensionResource(id = R.dimen.tiny_margin)

    val mContext = LocalContext.current
    // Keyed on the model so rememberDragSelectState gets the same callback across recompositions.
    // It forwards each drag selection change to model.onPhotoSelected.
    val onSelected = remember(model) { { photo: Photo, selected: Boolean ->
        model.onPhotoSelected(photo, selected)
    } }
    val dragSelectState = rememberDragSelectState(model = model, onSelected = onSelected)
    // Runs on every composition, so the drag state is always in selection mode while this grid is
    // shown.
    dragSelectState.enableSelectionMode()

    var modifier = Modifier.pullRefresh(state).fillMaxSize()
    // Drag selection is attached only when several photos may be picked; single selection relies
    // on taps alone. A null photo list becomes an empty list, so the handler always gets a list.
    if (!model.isSingleSelection()) modifier =
        modifier.dragHandler(source.photos ?: emptyList(), dragSelectState, true, enableContentPadding = true)


    // The grid uses the drag state's gridState, so the drag handler and the grid see the same
    // scroll and layout state.
    LazyVerticalGrid(
        reverseLayout = false,
        columns = GridCells.Fixed(spanCount),
        modifier = modifier,
        state = dragSelectState.gridState,
        verticalArrangement = Arrangement.spacedBy(spacer),
        horizontalArrangement = Arrangement.spacedBy(spacer),
        content = remember(source, mContext, model, painter, dragSelectState, onClick) { {
            // The access banner only makes sense for photos read from the device.
            if (source.sourceType == EnumSourceType.LOCAL) {
                // READ_MEDIA_VISUAL_USER_SELECTED exists only from this API level, so older
                // devices skip the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // If you're using Android 14 or later, check the READ_MEDIA_VISUAL_USER_SELECTED permission.
                    val hasFullAccess = ContextCompat.checkSelfPermission(
                        mContext, Manifest.permission.READ_MEDIA_IMAGES
                    ) == PackageManager.PERMISSION_GRANTED
                    val hasLimitedAccess = ContextCompat.checkSelfPermission(
                        mContext, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED

                    // Partial access means the user-selected grant is held without
                    // READ_MEDIA_IMAGES. Only then is the banner added as the first item.
                    // maxLineSpan makes it span the whole row, which is all 3 columns with the
                    // current span count.
                    if (hasLimitedAccess && !hasFullAccess) {
                        item(span = { GridItemSpan(this.maxLineSpan) }) {
                            PermissionItem()
                        }
                    }
                }
            }
            
            // Lazy grid keys must be unique, so repeated ids would break the items call below. For
            // example, ids [a, b, a] become [a, b], keeping the first occurrence.
            val distinctItems = source.photos?.distinctBy { it.id } ?: emptyList()
            
            // Keying by photo id keeps each tile's state attached to its photo when the list
            // changes.
            items(
                count = distinctItems.size,
                key = { index ->
                    distinctItems[index].id
                }
            ) { index ->
                distinctItems[index].let {
                    // The tick comes from the model's selection, while taps toggle the drag state;
                    // both are passed so the tile can do each.
                    NonStaggeredPhotoGridItem(
                        photo = it,
                        painter = painter,
                        isSelected = model.isSelected(it),
                        state = dragSelectState,
                        onClick = onClick
                    )
                }
            }
        } }
    )
}

/**
 * A square tile that toggles its photo in the drag state on tap and shows a tick when selected.
 */
@Composable
private fun NonStaggeredPhotoGridItem(
    photo: Photo,
    painter: Painter,
    isSelected: Boolean,
    state: CustomDragSelectState,
    onClick: (Photo) -> Unit
) {
    val resourceUri = photo.thumbnailUri

    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .fillMaxWidth()
            .clickable(
                onClick = remember(photo, state, onClick) {
                    {
                        // The drag state is toggled first and onClick is called afterwards, so the
                        // caller's callback runs after that toggle.
                        if (state.isSelected(photo)) state.removeSelected(photo)
                        else state.addSelected(photo)
                        onClick(photo)
                    }
                }
            )
    ) {
        // Crop fills the square, trimming whichever side of the thumbnail is longer.
        AsyncImage(
            model = resourceUri,
            contentDescription = null,
            modifier = Modifier
                .aspectRatio(1f),
            placeholder = painter,
            contentScale = ContentScale.Crop
        )

        // Show the tick only if the item is marked as selected.
        if (isSelected) {
            Image(
                painter = painterResource(id = R.drawable.ic_tick),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(35.dp),
                alignment = Alignment.TopEnd
            )
        }
    }
}

/**
 * Tappable card asking for full media access, shown when only some photos were shared with the
 * app.
 */
@Composable
fun PermissionItem() {
    val baseColor = colorResource(id = R.color.colorAccent)
    // Same RGB as the accent colour at 20% alpha, used as a faint card background.
    val transparentColor = Color(baseColor.red, baseColor.green, baseColor.blue, 0.2f)

    val smallTitleSpacer = dimensionResource(id = R.dimen.small_padding)
    val doubleSpacer = dimensionResource(id = R.dimen.double_padding)

    val mContext = LocalContext.current

    Card(
        onClick = remember(mContext) { {
            // The request includes a permission that only exists from API 34, so on older devices
            // the tap does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // requestPermissions needs an Activity. If none is found from the context, the tap
                // is ignored.
                val activity = mContext.getActivity()
                // Both permissions are requested together so the user can either grant full access
                // or change the shared selection. The request code is 0.
                if (activity != null) ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ),
                    0
                )
            }
        } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(doubleSpacer),
        colors = CardDefaults.cardColors(
            containerColor = transparentColor
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(doubleSpacer),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.missing_some_photos),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = smallTitleSpacer)
                    .fillMaxWidth(),
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )

            Text(
                text = stringResource(R.string.allow_access_to_more_photos),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth(),
                color = baseColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Only WALL_ART sources get the staggered layout; all others use the square grid.
 */
private fun shouldUseStaggeredGrid(dataSource: PhotoDataSource): Boolean =
    dataSource.sourceType == EnumSourceType.WALL_ART

/**
 * Both branches give 3, so every source currently gets three columns.
 */
private fun getSpanCount(dataSource: PhotoDataSource) =
    if (dataSource.sourceType == EnumSourceType.WALL_ART) 3 else 3

/**
 * Chooses between the paged staggered grid and a plain staggered grid of the selected album's
 * photos.
 */
@Composable
fun StaggeredGridSelector(
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
    items: LazyPagingItems<Photo>?,
    refreshState: PullRefreshState,
    onClick: (Photo) -> Unit = {}
) {
    // With a pager, the grid waits on its refresh state; without one, the album's in-memory list
    // is shown.
    if (items != null) {
        PagerStateHandler(dataSource, viewModel, items, refreshState, onClick)
    } else {
        // If the selected album is null or not a PhotoAlbum, the grid is empty.
        StaggeredPhotoGrid(
            dataSource = dataSource,
            viewModel = viewModel,
            list = (dataSource.selectedAlbum as? PhotoAlbum)?.internalPhotos ?: emptyList(),
            refreshState = refreshState,
            onClick = onClick
        )
    }
}

@Composable
private fun PagerStateHandler(
    source: PhotoDataSource,
    model: PhotoDataSourceViewModel,
    items: LazyPagingItems<Photo>,
    state: PullRefreshState,
    onClick: (Photo) -> Unit
) {
    // Only the refresh state is checked, so a failed page append leaves the grid in place.
    // NotLoading shows the grid.
    when (items.loadState.refresh) {
        LoadState.Loading -> LoadingView()
        is LoadState.Error -> RetryView(model)
        else -> StaggeredPhotoGrid(dataSource = source, viewModel = model, items = items, refreshState = state, onClick = onClick)
    }
}

/**
 * Staggered grid that prefers paged items over a plain list; if both are null it renders no items.
 */
@Composable
fun StaggeredPhotoGrid(
    dataSource: PhotoDataSource,
    viewModel: PhotoDataSourceViewModel,
    list: List<Photo>? = null,
    items: LazyPagingItems<Photo>? = null,
    refreshState: PullRefreshState,
    onClick: (Photo) -> Unit = {}
) {
    val painter = painterResource(R.drawable.img_placeholder)
    val spanCount = getSpanCount(dataSource)

    val spacer = dimensionResource(id = R.dimen.tiny_margin)

    // Unlike the square grid, taps here select through the view model directly and there is no
    // drag handler.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(spanCount),
        modifier = Modifier
            .fillMaxSize()
            .pullRefresh(refreshState),
        reverseLayout = false,
        verticalItemSpacing = spacer,
        horizontalArrangement = Arrangement.spacedBy(spacer),
        content = remember(painter, items, list, viewModel, onClick) {
            {
                if (items != null) {
                    // Keys come from photo ids through itemKey. Reading items[index] tells Paging
                    // which position is shown, which drives further page loads. It can also yield
                    // null for a slot not yet loaded.
                    items(
                        count = items.itemCount,
                        key = items.itemKey { it.id },
                    ) { index ->
                        items[index].let {
                            // The tile selects the photo itself, then forwards the tap to the
                            // caller's onClick.
                            StaggeredPhotoGridItem(photo = it, painter = painter, model = viewModel) { clicked ->
                                onClick(clicked)

                            }
                        }
                    }
                } else if (list != null) {
                    // The list path keys by id as well, but does not remove duplicate ids as the
                    // square grid does.
                    items(
                        count = list.size,
                        key = { index -> list[index].id }
                    ) { index ->
                        list[index].let {
                            StaggeredPhotoGridItem(photo = it, painter = painter, model = viewModel) { clicked ->
                                onClick(clicked)

                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Staggered tile whose height follows the photo's shape; a null photo still gets a
 * placeholder-sized square.
 */
@Composable
private fun StaggeredPhotoGridItem(
    photo: Photo?,
    painter: Painter,
    model: PhotoDataSourceViewModel,
    onClick: (Photo) -> Unit
) {
    // derivedStateOf re-evaluates when snapshot state read inside it changes, so the tick follows
    // model.selectedPhotos without rebuilding the tile.
    val isSelected by remember {
        derivedStateOf { model.selectedPhotos.contains(photo) }
    }
    val resourceUri = photo?.thumbnailUri

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(photo, model, onClick) {
                    {
                        // Taps on a slot with no photo are ignored.
                        if (photo != null) {
                            // Selection goes straight to the model here; the square grid instead
                            // toggles its drag state.
                            model.onPhotoSelected(photo)
                            onClick(photo)
                        }
                    }
                }
            )
    ) {
        // Tiles keep the photo's own shape: a 4000×3000 photo gives 1.33, a wide, short tile; a
        // 3000×4000 photo gives 0.75. Missing photos, and photos of unknown size, fall back to a square.
        val ratio = if (photo != null && photo.width > 0 && photo.height > 0) photo.width.toFloat() / photo.height else 1f
        // The image takes the computed ratio, so its height is the tile width divided by the
        // ratio.
        AsyncImage(
            model = resourceUri,
            contentDescription = null,
            modifier = Modifier
                .aspectRatio(ratio),
            placeholder = painter,
            contentScale = ContentScale.Crop
        )

        // Show the tick only if the item is marked as selected.
        if (isSelected) {
            // The tick is drawn over the image's top-end corner at a fixed 35 dp.
            Image(
                painter = painterResource(id = R.drawable.ic_tick),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(35.dp),
                alignment = Alignment.TopEnd
            )
        }
    }
}
