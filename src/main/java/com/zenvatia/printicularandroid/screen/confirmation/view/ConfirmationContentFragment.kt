/*
 * Shows a tappable confirmation panel (image, title, message, link) for the current order. When
 * the view is created, the views are bound first. The last confirmation content whose conditions
 * the order meets is then handed to a new presenter, which is subscribed and asked to update the
 * views. If nothing matches, no presenter exists, the views keep their layout defaults, and every
 * resume retries the lookup. The presenter is subscribed on resume and unsubscribed on pause, and
 * the remaining methods apply text, colours, image ratio, image and the tap action to the bound
 * views.
 */
package com.zenvatia.printicularandroid.screen.confirmation.view

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.databinding.FragmentConfirmationContentBinding
import com.zenvatia.printicularandroid.model.ContentRepository
import com.zenvatia.printicularandroid.model.conditiondata.Confirmation
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.ConfirmationContentContract
import com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.presenter.ConfirmationContentPresenter

class ConfirmationContentFragment : BaseFragment(), ConfirmationContentContract.ConfirmationContentView {
    private lateinit var binding: FragmentConfirmationContentBinding

    private lateinit var mainImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var layout: ConstraintLayout
    
    /**
     * Initialised only when a matching confirmation is found, so every use is guarded with
     * isInitialized.
     */
    private lateinit var presenter: ConfirmationContentContract.Presenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentConfirmationContentBinding.inflate(layoutInflater, container, false)
        // Views are bound before the presenter is built because updateViews runs inside
        // initPresenter, and the setters read these lateinit fields.
        initViews()
        initPresenter()
        return binding.root
    }

    private fun initViews() {
        mainImageView = binding.imageView
        titleTextView = binding.textViewTitle
        messageTextView = binding.textViewMessage
        layout = binding.root
    }

    private fun initPresenter() {
        val order = PrinticularApplication.getPrinticularOrder()

        var confirmationContent: Confirmation? = null

        // No break in the loop, so the last match wins: with entries A, B, C where A and C meet
        // their conditions, C is used. Entries the repository cannot resolve (null) are skipped.
        order.confirmationContent?.let {
            for (c in order.confirmationContent) {
                val content = ContentRepository().getConfirmationContent(requireContext(), c)
                if(content != null) {
                    if (content.doesMeetAllConditions(order)) {
                        confirmationContent = content
                    }
                }
            }
        }
        // With no match the presenter stays uninitialised, so onResume will call initPresenter
        // again.
        if(confirmationContent == null) return

        // The !! is needed because confirmationContent is a var reassigned inside a lambda, so
        // Kotlin does not smart-cast it even after the null check above.
        presenter = ConfirmationContentPresenter(PrinticularApplication.getPrinticularOrder(), confirmationContent!!)
        // Subscribing before updateViews means the presenter has this view attached when it is
        // asked to update.
        presenter.subscribe(this)
        presenter.updateViews()
    }

    override fun onResume() {
        super.onResume()
        // The presenter is only created when a matching confirmation exists
        if (::presenter.isInitialized) presenter.subscribe(this) else initPresenter()
    }

    /**
     * Drops the presenter's reference to this fragment while paused; onResume subscribes it again.
     */
    override fun onPause() {
        super.onPause()
        if (::presenter.isInitialized) presenter.unsubscribe()
    }

    override fun setHeaderText(text: String) {
        // The text may carry HTML markup, which is rendered as styled spans.
        titleTextView.text = Html.fromHtml(text)
    }

    override fun setHeaderText(stringRes: Int) {
        titleTextView.setText(stringRes)
    }

    override fun setHeaderTextColor(color: String) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for strings it cannot parse.
        titleTextView.setTextColor(Color.parseColor(color))
    }

    override fun setBodyText(text: String) {
        messageTextView.text = Html.fromHtml(text)
    }

    override fun setBodyText(stringRes: Int) {
        messageTextView.setText(stringRes)
    }

    override fun setBodyTextColor(color: String) {
        messageTextView.setTextColor(Color.parseColor(color))
    }

    override fun setThumbnailViewSize(width: Int, height: Int) {
        // For width 400 and height 300 this builds "W, 400:300", a 4:3 width-to-height ratio with
        // the W side prefix.
        val heightRatio = "W, $width:$height"
        ConstraintSet().run {
            val constraintLayout = layout
            // Cloning copies the layout's current constraints so applyTo changes only the ratio
            // and keeps the existing constraints.
            clone(constraintLayout)
            setDimensionRatio(mainImageView!!.id, heightRatio)
            applyTo(constraintLayout)
        }
    }

    override fun setThumbnailImage(url: String) {
        val imageLoader = SingletonImageLoader.get(mainImageView!!.context)
        val request = ImageRequest.Builder(mainImageView!!.context)
            .data(url)
            .target(mainImageView)
            .build()
        // enqueue returns at once; Coil sets the drawable into the view when loading finishes.
        imageLoader.enqueue(request)
    }

    override fun setOnClick(link: String, title: String) {
        // The tracker is null when the application is not a PrinticularApplication, and then taps
        // are not logged.
        val tracker = (activity?.application as? PrinticularApplication)?.getAnalyticsTracker()

        layout?.let {
            // The whole root layout is the tap target. Each tap logs an event when a tracker
            // exists, then lets the user pick an app to open the link, with title as the chooser
            // heading.
            layout!!.setOnClickListener {
                if(tracker != null) {
                    tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.NAVIGATION,
                        "tap_confirmation_link",
                        null,
                        null
                    )
                }
                val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(link)
                }
                val chooser = Intent.createChooser(browserIntent, title)
                startActivity(chooser)
            }
        }

    }

    override fun invokeUpdate() {

    }
}
