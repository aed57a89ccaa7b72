/*
 * Hands a size list's binding and item count straight to the SizeListPresenter, so the adapter
 * holds no data itself. When the presenter's list changes (addProduct, updateValidCategoryList),
 * the adapter must be notified for the rows to follow.
 */
package com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemChooseSizeSizeBinding
import com.zenvatia.printicularandroid.screen.choosesize.creativecontroller.CreativeControllerContract

class SizeAdapter(private val listPresenter: CreativeControllerContract.SizeListPresenter) :
    RecyclerView.Adapter<SizeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SizeViewHolder {
        // The row is inflated without attaching it to the parent, because RecyclerView adds it
        // itself.
        return SizeViewHolder(ItemChooseSizeSizeBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: SizeViewHolder, position: Int) {
        listPresenter.bindView(holder, position)
    }

    override fun getItemCount(): Int = listPresenter.getItemCount()
}
