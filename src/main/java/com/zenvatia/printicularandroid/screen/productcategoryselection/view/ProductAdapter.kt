/*
 * A thin RecyclerView adapter that leaves counting and binding of product rows to the list
 * presenter. Each ProductViewHolder is handed to bindView as the row's ProductView.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemSpecialProductViewHolderBinding
import com.zenvatia.printicularandroid.screen.productcategoryselection.ProductCategorySelectionContract

class ProductAdapter(private val listPresenter: ProductCategorySelectionContract.ListPresenter) :
    RecyclerView.Adapter<ProductViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return ProductViewHolder(ItemSpecialProductViewHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        listPresenter.bindView(holder, position)
    }

    override fun getItemCount(): Int = listPresenter.getItemCount()
}
