/*
 * Connects the store list to the ListPresenter. It creates a view holder per row from the item
 * layout, and the presenter decides both the row count and each row's content.
 */
package com.zenvatia.printicularandroid.screen.storesearch.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemStoreSearchBinding
import com.zenvatia.printicularandroid.screen.storesearch.presenter.ListPresenter

/**
 * The store list of the store search; the list presenter fills each row.
 */
class StoreSearchAdapter(private val listPresenter: ListPresenter) : RecyclerView.Adapter<StoreSearchViewHolder>() {

    /**
     * attachToRoot is false because RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreSearchViewHolder =
        StoreSearchViewHolder(ItemStoreSearchBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: StoreSearchViewHolder, position: Int) {
        listPresenter.bindView(holder, position)
    }

    override fun getItemCount(): Int = listPresenter.getItemCount()
}
