/*
 * Adapts a list of photo sources to RecyclerView rows whose content and behaviour come from
 * outside. Row count follows the provider lambda, read on every getItemCount call. For each bind,
 * bindAction drives the row through its SettingsContract.AccountView methods, and a tap passes the
 * row's current position to linkAction with the row's context.
 */
package com.zenvatia.printicularandroid.screen.settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemSettingsAccountBinding
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.settings.SettingsContract

/**
 * The photo-source accounts of the settings screen, one row per source the provider gives. The
 * presenter binds each row ([bindAction], which also wires the row's unlink icon) and links the
 * source when its row is tapped ([linkAction]).
 */
class AccountAdapter(
    private val linkAction: (Context, Int) -> Unit,
    private val bindAction: (SettingsContract.AccountView, Int) -> Unit,
    private val sourcesProvider: () -> List<EnumSourceType?>?
) : RecyclerView.Adapter<AccountAdapter.AccountViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder =
        AccountViewHolder(ItemSettingsAccountBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * bindAction runs first so the row is filled before its click listener is set.
     */
    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        bindAction(holder, position)
        holder.itemView.setOnClickListener {
            // The position is read when the tap happens rather than captured at bind time, so a
            // row that has moved since binding still links the right source; NO_POSITION, as for a
            // row being removed, is ignored.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let {
                linkAction(holder.itemView.context, it)
            }
        }
    }

    /**
     * A null list from the provider counts as zero rows; null entries inside the list still count
     * as rows.
     */
    override fun getItemCount(): Int = sourcesProvider()?.size ?: 0

    class AccountViewHolder(private val binding: ItemSettingsAccountBinding) :
        RecyclerView.ViewHolder(binding.root), SettingsContract.AccountView {

        override fun setIcon(type: EnumSourceType?) {
            binding.ivAccountIcon.setImageResource(R.drawable.ic_account_photo_source)
        }

        override fun setAccountType(text: String) {
            binding.tvAccountType.text = text
        }

        override fun setLoginStatus(status: String) {
            binding.tvAccountStatus.text = status
        }

        override fun setMessageTextStyle(styleRes: Int) {
            // Applies a whole text appearance style resource to the status text, not just a
            // colour.
            TextViewCompat.setTextAppearance(binding.tvAccountStatus, styleRes)
        }

        override fun setIconTint(colorRes: Int) {
            // The colour resource is resolved against the row's context before it becomes a
            // single-colour tint.
            ImageViewCompat.setImageTintList(
                binding.ivAccountIcon,
                ColorStateList.valueOf(ContextCompat.getColor(itemView.context, colorRes))
            )
        }

        override fun showLogoutIcon() {
            binding.ivAccountLogout.visibility = View.VISIBLE
        }

        override fun hideLogoutIcon() {
            // GONE, unlike INVISIBLE, also frees the icon's space in the row.
            binding.ivAccountLogout.visibility = View.GONE
        }

        override fun setLogoutIconOnClickListener(onClick: (() -> Unit)?) {
            // A null action clears any earlier listener, so a reused row keeps no unlink action
            // from its previous source.
            binding.ivAccountLogout.setOnClickListener(onClick?.let { action -> View.OnClickListener { action() } })
        }
    }
}
