package com.zenvatia.printicularandroid.ui.photopicker.view.dragselector

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.ui.photopicker.viewmodel.PhotoDataSourceViewModel

/**
 * Selection of the photo grid by tap and by dragging over photos: a drag selects every photo
 * between the one it started on and the one under the finger (or clears them, when it started
 * on a selected photo).
 */
class CustomDragSelectState(
    val gridState: LazyGridState,
    private val model: PhotoDataSourceViewModel,
    private val onSelected: (Photo, Boolean) -> Unit
) {
    var isSelectionMode by mutableStateOf(false)
        private set

    internal var dragStartIndex: Int? = null
    internal var dragSelects: Boolean = true
    internal var draggedOver: Set<Int> = emptySet()

    fun enableSelectionMode() {
        isSelectionMode = true
    }

    fun isSelected(photo: Photo): Boolean = model.isSelected(photo)

    fun addSelected(photo: Photo) = onSelected(photo, true)

    fun removeSelected(photo: Photo) = onSelected(photo, false)
}

@Composable
fun rememberDragSelectState(
    model: PhotoDataSourceViewModel,
    onSelected: (Photo, Boolean) -> Unit
): CustomDragSelectState {
    val gridState = rememberLazyGridState()
    val currentOnSelected by rememberUpdatedState(onSelected)
    return remember(gridState, model) {
        CustomDragSelectState(gridState, model) { photo, selected -> currentOnSelected(photo, selected) }
    }
}

/**
 * Drag selection over [items] shown in the grid of [state]. With [afterLongPress] a drag starts
 * only after a long press, so plain drags still scroll; [enableContentPadding] counts the grid's
 * leading content padding in the touch position.
 */
fun Modifier.dragHandler(
    items: List<Photo>,
    state: CustomDragSelectState,
    afterLongPress: Boolean,
    enableContentPadding: Boolean
): Modifier = pointerInput(items, state, afterLongPress) {
    fun photoIndexAt(offset: Offset): Int? {
        val layoutInfo = state.gridState.layoutInfo
        val padding = if (enableContentPadding) layoutInfo.beforeContentPadding else 0
        val hit = IntOffset(offset.x.toInt(), offset.y.toInt() + padding)
        val key = layoutInfo.visibleItemsInfo.firstOrNull { IntRect(it.offset, it.size).contains(hit) }?.key
        return items.indexOfFirst { it.id == key }.takeIf { it >= 0 }
    }

    fun applyRange(current: Int) {
        val start = state.dragStartIndex ?: return
        val range = (minOf(start, current)..maxOf(start, current)).toSet()
        // Photos left by the drag go back to what they were; photos in the range follow the drag.
        (state.draggedOver - range).forEach { index ->
            if (state.dragSelects) state.removeSelected(items[index]) else state.addSelected(items[index])
        }
        val changed = range.filter { it in state.draggedOver || state.isSelected(items[it]) != state.dragSelects }.toSet()
        (changed - state.draggedOver).forEach { index ->
            if (state.dragSelects) state.addSelected(items[index]) else state.removeSelected(items[index])
        }
        state.draggedOver = changed
    }

    val onStart = { offset: Offset ->
        photoIndexAt(offset)?.let { index ->
            state.dragStartIndex = index
            state.dragSelects = !state.isSelected(items[index])
            state.draggedOver = emptySet()
            applyRange(index)
        }
        Unit
    }
    val onEnd = {
        state.dragStartIndex = null
        state.draggedOver = emptySet()
    }
    if (afterLongPress) {
        detectDragGesturesAfterLongPress(
            onDragStart = onStart,
            onDragEnd = onEnd,
            onDragCancel = onEnd,
            onDrag = { change, _ -> photoIndexAt(change.position)?.let { applyRange(it) } }
        )
    } else {
        detectDragGestures(
            onDragStart = onStart,
            onDragEnd = onEnd,
            onDragCancel = onEnd,
            onDrag = { change, _ -> photoIndexAt(change.position)?.let { applyRange(it) } }
        )
    }
}
