/*
 * Shared base for the store search activities. Subclasses supply presenter and editTextSearch, and
 * the presenter drives the screen through the View methods here. A text search shows the progress
 * dialog, which posts a timeout on the main handler; dismissing or cancelling the dialog removes
 * that timeout. Row taps go to presenter.storeSelected, the confirmation dialog commits through
 * presenter.commitStoreSelection, and goToNextScreen decides where the flow continues.
 */
package com.zenvatia.printicularandroid.screen.storesearch.view

import android.app.ProgressDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.ChooseProductForCategoryActivity
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchContract
import com.zenvatia.printicularandroid.screen.storesearch.presenter.StoreSearchPresenter
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.GeneralUtils

/**
 * The store search screen without its map and location parts: the text search, the search
 * progress dialog with its timeout, the slow-store confirmation and where a chosen store leads.
 */
abstract class StoreSearchBaseActivityKotlin : BaseActivityKotlin(), StoreSearchContract.View,
    StoreSearchContract.StoreListener {

    /**
     * Both must be assigned by the subclass before any method here runs. Reading a lateinit
     * property before that throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: StoreSearchPresenter
    lateinit var editTextSearch: EditText
    /**
     * Null until the first search. Later searches replace it only when the old dialog is no longer
     * showing.
     */
    var storeSearchProgressDialog: ProgressDialog? = null

    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())

    /**
     * One runnable for both posting and removing the timeout.
     */
    private val searchTimeoutRunnable: Runnable by lazy { timeoutSearchRunnable }

    override fun getAnalyticsName(): String = "StoreSearchScreen"

    /**
     * Row taps from the list arrive here with the position ListPresenter bound to that row.
     */
    override fun storeSelected(position: Int) {
        presenter.storeSelected(position)
    }

    override fun timeoutHandlerRemoveCallback() {
        timeoutHandler.removeCallbacks(searchTimeoutRunnable)
    }

    override fun timeoutDelayed() {
        timeoutHandler.postDelayed(searchTimeoutRunnable, StoreSearchPresenter.SEARCH_TIMEOUT)
    }

    /**
     * Only an empty field is refused; the geocoding and the store call share one timeout.
     */
    override fun textSearch(): Boolean {
        // Without a network connection, an error dialog is shown and false is returned before the
        // field is read.
        if (!ErrorUtils.checkNetworkAndDisplayErrorDialogIfNeeded(this)) {
            return false
        }
        if (editTextSearch.text.toString().isEmpty()) {
            ErrorUtils.displaySnackBar(editTextSearch, R.string.error_no_search_keyword)
            return false
        }
        // The dialog is shown first, which also posts the timeout, so the timeout covers the whole
        // search call.
        showStoreSearchDialog()
        presenter.search(editTextSearch.text.toString(), GeneralUtils.getSelectedCategory(this))
        return true
    }

    override fun showStoreSearchDialog() {
        // A second call while the dialog is showing does nothing, so this method never posts a
        // second timeout on top of the first.
        if (storeSearchProgressDialog?.isShowing == true) {
            return
        }
        storeSearchProgressDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.searching_for_stores))
            // Cancelling stops the timeout only; a late answer is still shown.
            setOnCancelListener {
                timeoutHandlerRemoveCallback()
                if (!isFinishing) {
                    Toast.makeText(applicationContext, R.string.search_cancel, Toast.LENGTH_SHORT).show()
                }
            }
            show()
        }
        timeoutDelayed()
    }

    override fun dismissStoreSearchDialog() {
        // dismiss can throw IllegalArgumentException when the dialog's window is already detached,
        // for example after the activity is gone. The exception is caught and printed.
        try {
            if (storeSearchProgressDialog?.isShowing == true) {
                storeSearchProgressDialog?.dismiss()
                timeoutHandlerRemoveCallback()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun suggestTextSearch() {
        editTextSearch.requestFocus()
        editTextSearch.setSelection(editTextSearch.length())
        // Posting defers the keyboard until after the focus change has been handled.
        editTextSearch.post { GeneralUtils.showKeyboard(this) }
    }

    /**
     * A store that prints slowly is confirmed before it is taken.
     */
    override fun showMaterialDialog(store: IStore, isNearest: Boolean) {
        // Only the positive button commits the store. Cancel just closes the dialog, and nothing
        // is selected.
        MaterialDialog.Builder(this)
            .title(R.string.store_confirmation_title)
            .content(R.string.store_confirmation_content)
            .positiveText(R.string.btn_ok)
            .negativeText(R.string.btn_cancel)
            .onPositive { _, _ -> presenter.commitStoreSelection(store, isNearest) }
            .build()
            .show()
    }

    /**
     * In the product-first flow the products are chosen already, so the store goes back to the
     * screen that asked for it; otherwise the products of the store are chosen next.
     */
    override fun goToNextScreen() {
        // callingActivity is non-null when this screen was started for a result, and then the
        // result goes back to that caller as well.
        if (sPrinticularOrder.selectedRegion?.userFlow == UserFlowType.PRODUCT_FIRST || callingActivity != null) {
            setResult(RESULT_OK)
            finish()
        } else if (GeneralUtils.getSelectedCategory(this) != null) {
            goToChooseProductForCategoryActivity()
        } else {
            goToChooseSizeActivity()
        }
    }

    override fun goToChooseProductForCategoryActivity() {
        // The search screen stays on the back stack, so Back returns to it.
        startActivity(Intent(this, ChooseProductForCategoryActivity::class.java))
    }

    override fun goToChooseSizeActivity() {
        startActivity(Intent(this, ChooseSizeActivity::class.java))
    }

    override fun showErrorDialog(errorMsg: String?) {
        // errorMsg is passed on unchanged, null included, and reported through the screen's
        // tracker.
        ErrorUtils.displayGeneralErrorDialog(this, errorMsg, tracker, DialogType.ERROR, errorMsg, null, null)
    }

    override fun showSnackBarForErrorMessage(errorMsg: String?) {
        // Every snackbar here is anchored to the search field.
        ErrorUtils.displaySnackBar(this, editTextSearch, errorMsg)
    }

    override fun showSnackBarForErrorSearching() {
        ErrorUtils.displaySnackBar(editTextSearch, R.string.error_searching_store)
    }

    override fun showSnackBarNotFindingStoreForLocationSearch() {
        ErrorUtils.displaySnackBar(editTextSearch, R.string.no_stores_found_location)
    }

    override fun showSnackBarNotFindingStoreForTextSearch() {
        ErrorUtils.displaySnackBar(editTextSearch, R.string.no_stores_found)
    }
}
