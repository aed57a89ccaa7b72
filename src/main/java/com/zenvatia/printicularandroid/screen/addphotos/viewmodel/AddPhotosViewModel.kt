/*
 * Keeps the current wall art filter in a state flow, exposed read-only and as LiveData;
 * setWallArtFilter replaces both fields together.
 */
package com.zenvatia.printicularandroid.screen.addphotos.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.zenvatia.printicularandroid.screen.addphotos.model.WallArtFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AddPhotosViewModel : ViewModel() {

    private val _filter = MutableStateFlow(WallArtFilter())
    val filter: StateFlow<WallArtFilter> = _filter.asStateFlow()
    /**
     * asLiveData collects the flow only while observers are active, and the state flow replays its
     * latest filter to each new collection.
     */
    val filterAsLiveData: LiveData<WallArtFilter> = filter.asLiveData()

    fun setWallArtFilter(ratios: List<String>, categoryName: String?) {
        // update retries the copy if another writer changes the value meanwhile, so the swap is
        // atomic.
        _filter.update { oldFilterState ->
            oldFilterState.copy(
                ratios = ratios,
                categoryName = categoryName
            )
        }
    }

    companion object {
        const val SIZE = 200
    }
}
