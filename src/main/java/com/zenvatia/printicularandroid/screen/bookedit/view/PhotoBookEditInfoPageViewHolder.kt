package com.zenvatia.printicularandroid.screen.bookedit.view

import com.zenvatia.printicularandroid.databinding.ItemPhotoBookInfoPageBinding
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract

/**
 * The first row of the book: how to edit it (tap a page to edit its photo, hold and drag to move
 * it).
 */
class PhotoBookEditInfoPageViewHolder(binding: ItemPhotoBookInfoPageBinding) :
    PhotoBookPageViewHolder(binding), PhotoBookEditContract.InfoPageViewHolder
