/*
 * Lays out the photo picker's bottom sheet body: an optional Done button aligned to the end, above
 * the PhotoPicker. Both paths hide the sheet by setting the shared showBottomSheetState to false
 * and call onApply. Done always does both. A photo tap first forwards the photo to onClick, then
 * hides and applies only in single-selection mode. In multi-selection mode taps only forward the
 * photo, and the sheet stays open until Done.
 */
package com.zenvatia.printicularandroid.ui.photopicker.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.models.googlephotos.GooglePhotosLoginObserver
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

// Content body of the ModalBottomSheet in the photo picker
@Composable
internal fun ColumnScope.PhotoPickerBottomSheetContent(
	showDoneButton: Boolean,
	onApply: () -> Unit,
	googlePhotosLoginObserver: GooglePhotosLoginObserver,
	viewModel: PhotoDataSourceViewModel,
	onClick: (photo: Photo) -> Unit,
	showBottomSheetState: MutableState<Boolean>
) {
		run {
			Column(modifier = Modifier) {
				if (showDoneButton) {
					TextButton(
						onClick = remember(onApply) {
							{
								// Here onApply runs before the sheet is hidden, while the
								// photo-tap path hides the sheet first.
								onApply()
								showBottomSheetState.value = false
							}
						},
						modifier = Modifier.align(Alignment.End)
					) {
						Text(text = stringResource(id = R.string.photo_picker_done))
					}
				}
				PhotoPicker(
					googlePhotosLoginObserver = googlePhotosLoginObserver,
					viewModel = viewModel,
					onClick = remember(onClick, viewModel, onApply) {
						{
							// The photo is forwarded before the mode check, so the caller sees
							// every tap in both modes.
							onClick(it)
							// In single selection one tap completes the choice, so the sheet
							// closes and applies without waiting for Done.
							if (viewModel.isSingleSelection()) {
								showBottomSheetState.value = false
								onApply()
							}
						}
					}
				)
			}
		}
	}
