/*
 * Base photo-book page holder; its unbind does nothing unless a subclass overrides it.
 */
package com.zenvatia.printicularandroid.screen.bookedit.view

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

open class PhotoBookPageViewHolder(binding: ViewBinding) :
    RecyclerView.ViewHolder(binding.root) {
    open fun unbind() {
    }
}
