/*
 * Shows an order's confirmation panel, filled with content chosen from the ids listed on the
 * current order. When the view is created, views are taken from the generated binding. Each listed
 * id is then loaded through ContentRepository and kept if its conditions match the order. The
 * chosen content and the order go to a presenter, which calls back into the setters here to fill
 * in the panel. The presenter is subscribed in onResume and unsubscribed in onPause; if nothing
 * matched, no presenter exists and onResume retries the selection.
 */
package com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.view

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

import com.zenvatia.printicularandroid.GlideApp
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.databinding.FragmentConfirmationContentBinding
import com.zenvatia.printicularandroid.model.ContentRepository
import com.zenvatia.printicularandroid.model.conditiondata.Confirmation
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.ConfirmationContentContract
import com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.presenter.ConfirmationContentPresenter

class ConfirmationContentFragment: BaseFragment(), ConfirmationContentContract.ConfirmationContentView {
    private lateinit var mainImageView:ImageView
    private lateinit var titleTextView:TextView
    private lateinit var messageTextView:TextView
    private lateinit var presenter:ConfirmationContentContract.Presenter
    private lateinit var layout:ConstraintLayout

    private lateinit var binding: FragmentConfirmationContentBinding

    override fun invokeUpdate() {

    }

    /**
     * The order here is required: the binding must exist before initViews, and the views must be
     * assigned before initPresenter, because updateViews calls setters that read the lateinit
     * views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentConfirmationContentBinding.inflate(layoutInflater, container, false)
        initViews()
        initPresenter()
        return binding.root
    }

    private fun initViews(){
        mainImageView = binding.imageView
        titleTextView = binding.textViewTitle
        messageTextView = binding.textViewMessage
        // The cast needs the layout's root to be a ConstraintLayout; setThumbnailViewSize and
        // setOnClick both act on this view.
        layout = binding.root as ConstraintLayout
    }

    private fun initPresenter() {
        val printicularOrder = PrinticularApplication.getPrinticularOrder()
        var confirmationContent: Confirmation? = null
        if (printicularOrder.confirmationContent != null) {
            // The last content whose conditions match the order wins
            for (id in printicularOrder.confirmationContent) {
                val contentRepository =
                    ContentRepository()
                val content: Confirmation? =
                    contentRepository.getConfirmationContent(requireContext(), id)
                if (content != null && content.doesMeetAllConditions(printicularOrder)) {
                    confirmationContent = content
                }
            }
        }

        // With no matching content, or no id list on the order, presenter stays uninitialized, so
        // onResume and onPause guard every use with isInitialized.
        if (confirmationContent == null) {
            return
        }

        val printicularOrder1 = PrinticularApplication.getPrinticularOrder()
        val confirmationContent1 = confirmationContent
        presenter = ConfirmationContentPresenter(printicularOrder1, confirmationContent1)

        // Subscribing before updateViews gives the presenter a view to call while it renders.
        presenter.subscribe(this)
        presenter.updateViews()
    }

    override fun onResume() {
        super.onResume()
        // If onCreateView built a presenter, this only re-subscribes it; if none was built, the
        // content selection runs again and renders when something now matches.
        if (this::presenter.isInitialized) {
            presenter.subscribe(this)
        } else {
            initPresenter()
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::presenter.isInitialized) {
            presenter.unsubscribe()
        }
    }

    override fun setHeaderText(text: String) {
        // The text is parsed as HTML, so markup in the content styles the title instead of showing
        // as raw tags.
        titleTextView.text = Html.fromHtml(text)
    }

    override fun setHeaderText(stringRes: Int) {
        titleTextView.setText(stringRes)
    }

    override fun setHeaderTextColor(color: String) {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name, and
        // throws IllegalArgumentException for any other string.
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

    override fun setThumbnailViewSize(width: Int, height: Int){
        // For width 4 and height 3 this builds "W, 4:3": the width is derived from the height so
        // the image keeps a 4:3 width-to-height ratio.
        val dimensions = "W, " + width + ":" + height

        val constraintSet = ConstraintSet()
        // Cloning copies the layout's current constraints, so applyTo changes only the image's
        // ratio and leaves every other constraint as it was.
        constraintSet.clone(layout)
        constraintSet.setDimensionRatio(mainImageView.id, dimensions)
        constraintSet.applyTo(layout)
    }

    override fun setThumbnailImage(url: String) {
        GlideApp.with(mainImageView).load(url).into(mainImageView)
    }

    override fun setOnClick(link: String, title: String) {
        // The tracker is looked up once, when the listener is set; if the application is not a
        // PrinticularApplication it is null, and clicks still open the link but log nothing.
        val tracker = (activity?.application as? PrinticularApplication)?.getAnalyticsTracker()
        layout.setOnClickListener {
            tracker?.logEvent("Tracking",
                "clicked_confirmation_link", link, null)
            // Wrapping the VIEW intent in a chooser shows an app picker titled with title on every
            // click, rather than going straight to a default handler.
            startActivity(
                Intent.createChooser(
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(link)
                },
                title)
            )
        }
    }
}
