/*
 * Pushes a confirmation's view data into an attached view, but only when the confirmation's
 * conditions hold for the order. The view is attached with subscribe and cleared with unsubscribe.
 * Every view call goes through a safe call, so updateViews with no view attached changes nothing
 * on screen.
 */
package com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.presenter

import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.conditiondata.Confirmation
import com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent.ConfirmationContentContract

/**
 * Updates the UI ([ConfirmationContentContract.ConfirmationContentView])
 * with the confirmation's view data.
 *
 **/
class ConfirmationContentPresenter(private val printicularOrder: PrinticularOrder,
                                   private val confirmation: Confirmation)
  : ConfirmationContentContract.Presenter {

  private var view: ConfirmationContentContract.ConfirmationContentView? = null

  override fun subscribe(view: ConfirmationContentContract.ConfirmationContentView) {
    this.view = view
  }

  override fun unsubscribe() {
    view = null
  }

  override fun updateViews() {

    // When the check fails, nothing is set, so the view keeps whatever it showed before.
    if (!confirmation.doesMeetAllConditions(printicularOrder)) {
      return
    }

    val confirmationViewData = confirmation.confirmationViewData
    confirmationViewData.message?.let { view?.setBodyText(it) }
    confirmationViewData.messageColor?.let { view?.setBodyTextColor(it) }
    confirmationViewData.title?.let { view?.setHeaderText(it) }
    confirmationViewData.titleColor?.let { view?.setHeaderTextColor(it) }

    confirmation.confirmationViewData.image?.let { image ->
      if (image.url?.isNotBlank() != true) {
        return@let
      }

      // The size is set before the image, and only when both width and height are given.
      if (image.width != null && image.height != null) {
        view?.setThumbnailViewSize(image.width!!, image.height!!)
      }

      if (image.url?.isNotBlank() == true) {
        view?.setThumbnailImage(image.url)
      }
    }

    val link = confirmationViewData.link
    val title = confirmationViewData.title

    // The click handler reuses the title as its label, so a link without a title gets no handler.
    if (link != null && title != null) {
      view?.setOnClick(link, title)
    }
  }
}
