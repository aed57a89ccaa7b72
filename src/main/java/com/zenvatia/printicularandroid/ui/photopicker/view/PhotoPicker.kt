/*
 * Draws the picker from PhotoDataSourceViewModel's state and sends every tap back to it: tab,
 * album, sign-in and retry taps call the view model, which copies the affected source's state and
 * so recomposes this screen. The body shows one view for the selected source, checked in a fixed
 * order: error, then loading, then sign-in, then the album strip and photo grid. The bottom-sheet
 * variant composes nothing while its MutableState is false, and dismissing the sheet sets that
 * flag back to false.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.LoadingView
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

/**
 * The photo picker: a tab per photo source, the albums of the chosen one, and its photo grid (or
 * the sign-in, loading and retry views).
 */
@Composable
fun PhotoPicker(
    googlePhotosLoginObserver: GooglePhotosLoginObserver,
    viewModel: PhotoDataSourceViewModel,
    onClick: (Photo) -> Unit
) {
    val context = LocalContext.current
    val dataSources = viewModel.dataSources
    // Nothing is drawn until initialize has chosen a source; with no sources at all the picker
    // stays empty.
    val selected = viewModel.selectedDataSource ?: return
    // Matched by source type; if the selected type is missing from the list, indexOfFirst gives
    // -1, and the first tab is highlighted instead so the tab row always gets a valid index.
    val selectedIndex = dataSources.indexOfFirst { it.sourceType == selected.sourceType }.coerceAtLeast(0)

    Column(modifier = Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = selectedIndex) {
            dataSources.forEachIndexed { index, dataSource ->
                Tab(
                    selected = index == selectedIndex,
                    onClick = {
                        if (index == selectedIndex) {
                            // Tapping the tab that is already selected reloads its albums.
                            viewModel.onTabReSelected(dataSource)
                        } else {
                            viewModel.setSelectedDataSource(dataSource)
                            // A source whose photos are still null has never been loaded, so its
                            // albums load on the first visit. An empty list means it loaded with
                            // nothing in it and is not reloaded.
                            if (dataSource.photos == null) viewModel.loadAlbums(context)
                        }
                    },
                    text = { Text(stringResource(getTabTitle(dataSource.sourceType))) }
                )
            }
        }
        when {
            // The order of these cases matters: an error wins over loading, and loading wins over
            // the sign-in button, so a failed sign-in shows the retry view.
            selected.hasError -> RetryView(viewModel)
            selected.isLoading -> LoadingView()
            // Wall art needs no sign-in, so it goes straight to the grid even while isLoggedIn is
            // false.
            !selected.isLoggedIn && selected.sourceType != EnumSourceType.WALL_ART -> LoginView(
                if (selected.sourceType == EnumSourceType.GOOGLE_PHOTOS) R.string.add_photos_select_google_photos_button
                else R.string.add_photos_permission_button
            ) {
                if (selected.sourceType == EnumSourceType.GOOGLE_PHOTOS) {
                    // Google Photos is reached through a picker session opened in the browser, and
                    // the other sources through login.
                    viewModel.createSession(context, googlePhotosLoginObserver)
                } else {
                    viewModel.login(context)
                }
            }
            else -> {
                // The album strip appears only when there is a choice. With one album or none it
                // is hidden, because loadAlbums has already opened the first album.
                if (selected.albums.size > 1) {
                    LazyRow(modifier = Modifier.fillMaxWidth()) {
                        // The label of the selected album is drawn bold; albums are compared by
                        // equality with selectedAlbum.
                        items(selected.albums) { album ->
                            Text(
                                text = album.name,
                                modifier = Modifier
                                    .clickable { viewModel.onAlbumSelected(album, selected) }
                                    .padding(dimensionResource(R.dimen.small_padding)),
                                fontWeight = if (album == selected.selectedAlbum) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                // The grid gets the whole selected source, whose photos may still be null or
                // empty.
                PhotoGrid(googlePhotosLoginObserver, selected, viewModel, onClick)
            }
        }
    }
}

/**
 * Maps each source type to a string resource for its tab label. The when has no else, so a new
 * EnumSourceType value has to be added here before the code compiles.
 */
private fun getTabTitle(sourceType: EnumSourceType): Int = when (sourceType) {
    EnumSourceType.LOCAL -> R.string.add_photos_tab_local
    EnumSourceType.GOOGLE_PHOTOS -> R.string.add_photos_tab_google_photos
    EnumSourceType.WALL_ART -> R.string.add_photos_tab_wall_art
    EnumSourceType.COOKIE_DESIGNS -> R.string.add_photos_tab_cookie_designs
}

/**
 * A centred button; buttonText is a string resource id, not the text itself.
 */
@Composable
private fun LoginView(buttonText: Int, onClick: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        TextButton(onClick = onClick) { Text(stringResource(buttonText)) }
    }
}

/**
 * Shown when the photos could not be loaded; retrying loads the albums again.
 */
@Composable
fun RetryView(model: PhotoDataSourceViewModel) {
    // The context is read here because onRetrySelected needs it to check sign-in and to load.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = stringResource(R.string.photo_picker_retry_message), textAlign = TextAlign.Center)
        TextButton(onClick = { model.onRetrySelected(context) }) {
            Text(text = stringResource(R.string.photo_picker_retry))
        }
    }
}

/**
 * The button above the Google Photos grid that opens the Google Photos picker again.
 */
@Composable
fun GoogleSelectMorePhotosView(onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text = stringResource(R.string.photo_picker_select_more_google_photos))
    }
}

/**
 * The picker in a bottom sheet, for screens that let the user pick photos (the template editor's
 * launchPhotoPicker). The sheet closes with Done, or at once in single selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoPickerBottomSheet(
    showBottomSheetState: MutableState<Boolean>,
    showDoneButton: Boolean,
    onApply: () -> Unit,
    googlePhotosLoginObserver: GooglePhotosLoginObserver,
    viewModel: PhotoDataSourceViewModel,
    onClick: (photo: Photo) -> Unit
) {
    // Returning early removes the sheet once the flag is false. Dismissing the sheet only clears
    // the flag, and the next recomposition takes the sheet away.
    if (!showBottomSheetState.value) return
    ModalBottomSheet(onDismissRequest = { showBottomSheetState.value = false }) {
        PhotoPickerBottomSheetContent(showDoneButton, onApply, googlePhotosLoginObserver, viewModel, onClick, showBottomSheetState)
    }
}
