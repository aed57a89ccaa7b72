/*
 * Inflates its row layout into itself through view binding, reads the siTitle, siMessage and
 * siIconStart attributes in init, and exposes setters that change the bound views later. The title
 * and the start icon are set only when their attribute is present. The message is always passed
 * through setMessage, so a missing message hides its line.
 */
package com.zenvatia.printicularandroid.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ViewSettingsItemBinding

/**
 * One row of the settings screen: an icon, a title, an optional message under it and an optional
 * action icon at the end (XML attributes siTitle, siMessage, siIconStart).
 */
class SettingsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Inflating with this view as root adds the layout's views as children. The binding must be
     * declared above init because Kotlin runs property initialisers and init blocks in source
     * order.
     */
    private val binding = ViewSettingsItemBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.default_padding)
        setPadding(0, padding, 0, padding)
        isClickable = true
        // apply keeps the typed array as its receiver so that recycle runs on it once every
        // attribute has been read.
        context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView).apply {
            getString(R.styleable.SettingsItemView_siTitle)?.let { setTitle(it) }
            setMessage(getString(R.styleable.SettingsItemView_siMessage))
            // A resource id of 0 means the attribute was not given, and the start icon keeps what
            // the layout set.
            getResourceId(R.styleable.SettingsItemView_siIconStart, 0).takeIf { it != 0 }?.let {
                binding.ivSettingsItemIconStart.setImageResource(it)
            }
            recycle()
        }
    }

    fun setTitle(title: String) {
        binding.tvSettingsItemTitle.text = title
    }

    /**
     * A null or blank message hides the message line.
     */
    fun setMessage(message: String?) {
        binding.tvSettingsItemMessage.text = message
        binding.tvSettingsItemMessage.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun setIconStartTintColor(@ColorRes colorRes: Int) {
        // The colour resource is resolved through this view's context before being wrapped as a
        // tint list.
        ImageViewCompat.setImageTintList(
            binding.ivSettingsItemIconStart,
            ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
        )
    }

    /**
     * A null icon hides the end icon.
     */
    fun setIconEnd(@DrawableRes icon: Int?) {
        if (icon == null) {
            binding.ivSettingsItemIconEnd.visibility = View.GONE
        } else {
            binding.ivSettingsItemIconEnd.setImageResource(icon)
            binding.ivSettingsItemIconEnd.visibility = View.VISIBLE
        }
    }

    fun setIconEndOnClickListener(onClick: () -> Unit) {
        // Each call replaces the previous listener on the end icon.
        binding.ivSettingsItemIconEnd.setOnClickListener { onClick() }
    }
}
