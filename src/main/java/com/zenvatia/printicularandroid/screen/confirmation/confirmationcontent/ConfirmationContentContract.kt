package com.zenvatia.printicularandroid.screen.confirmation.confirmationcontent

/**
 * This specifies the contract between the view and the presenter.
 */
interface ConfirmationContentContract {

  interface Presenter {

    /**
     * Binds presenter with a view.
     * **/
    fun subscribe(view: ConfirmationContentView)

    /**
     * Unbinds presenter from a view.
     */
    fun unsubscribe()

    /*
      * Update the views with content from the presenter
     */
    fun updateViews()
  }

  /**
   * Text setters accept a literal string or a string resource id. Colors are passed as strings.
   */
  interface ConfirmationContentView {
    fun setHeaderText(text: String)

    fun setHeaderText(stringRes: Int)

    fun setHeaderTextColor(color: String)

    fun setBodyText(text: String)

    fun setBodyText(stringRes: Int)

    fun setBodyTextColor(color: String)

    fun setThumbnailViewSize(width: Int, height: Int)

    fun setThumbnailImage(url: String)

    /**
     * Link is opened on click, with title shown alongside it.
     */
    fun setOnClick(link: String, title: String)

    fun invokeUpdate()
  }
}
