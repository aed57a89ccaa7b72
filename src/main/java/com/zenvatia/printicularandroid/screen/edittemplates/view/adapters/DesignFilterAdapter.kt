/*
 * Shows a list of design filter rows whose count and contents come entirely from the list
 * presenter. The adapter only inflates each row and passes the holder and position on to the
 * presenter.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.databinding.ItemDesignFilterBinding
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.DesignFilterViewHolder

class DesignFilterAdapter(
    private val listPresenter: EditTemplatesContract.DesignFilterListPresenter
) : RecyclerView.Adapter<DesignFilterViewHolder>() {

    /**
     * Inflating with attachToRoot false lets the RecyclerView attach the row itself while the row
     * still takes the parent's layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DesignFilterViewHolder =
        DesignFilterViewHolder(ItemDesignFilterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: DesignFilterViewHolder, position: Int) {
        listPresenter.bindView(holder, position)
    }

    override fun getItemCount(): Int = listPresenter.getItemCount()
}
