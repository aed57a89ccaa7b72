/*
 * Base activity for store-picking screens: it turns typed place text or a device location into a
 * list of nearby stores and commits the user's pick to the shared order. Typed text is geocoded to
 * a Location, then search(Location) runs a store-only query for single-retailer builds or a
 * stores-with-products query otherwise, with a remote setting choosing the v2 SDK call. Each new
 * progress dialog arms a timeout runnable supplied by the subclass, and the success, failure and
 * cancel paths remove it. Results go into the static sStores list, which subclasses display
 * through updateStoreAfterSearch and which storeSelected indexes by position. A pick may pass a
 * slow-fulfilment confirmation or a product-not-found warning before commitStoreSelection saves it
 * and navigates on.
 */
package com.zenvatia.printicularandroid.screen.storesearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.PrintService;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.galvaren.printicularsdk.model.jsonapi.Store;
import com.zenvatia.printicularandroid.BuildConfig;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.model.ContentRepository;
import com.zenvatia.printicularandroid.model.PrinticularOrder;
import com.zenvatia.printicularandroid.model.conditiondata.Content;
import com.zenvatia.printicularandroid.screen.DynamicLinkActivity;
import com.zenvatia.printicularandroid.screen.choosesize.ChooseSizeActivity;
import com.zenvatia.printicularandroid.ui.PromoDialogViewHolder;
import com.zenvatia.printicularandroid.util.ErrorUtils;
import com.zenvatia.printicularandroid.util.FirebaseSettings;
import com.zenvatia.printicularandroid.util.GeneralUtils;
import com.zenvatia.printicularandroid.util.PrintServiceUtils;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public abstract class StoreSearchBaseActivity extends DynamicLinkActivity implements StoreRvAdapter.StoreListener {

    /**
     * 30 * 1000 = 30000 ms, the delay passed to postDelayed when the search dialog is shown.
     */
    protected static final long SEARCH_TIMEOUT = 30 * 1000;

    /**
     * Records which entry point started the search so an empty result can show the matching
     * message and hint.
     */
    protected enum SearchType {locationSearch, textSearch}

    protected StoreRvAdapter mStoreRvAdapter;
    /**
     * Static, so every subclass instance shares one result list; storeSelected reads it by adapter
     * position, so the adapter must list stores in this same order.
     */
    protected static List<Store> sStores = new ArrayList<>();
    /**
     * Bound to the looper of the thread that builds the activity, so the timeout runnable runs on
     * that thread.
     */
    protected Handler timeoutHandler = new Handler(Looper.myLooper());
    /**
     * Assigned during superclass field initialization, so a subclass's getTimeoutSearchRunnable
     * runs before that subclass's own fields are initialized.
     */
    protected Runnable timeoutSearchRunnable = getTimeoutSearchRunnable();
    protected ProgressDialog mStoreSearchProgressDialog;
    /**
     * Read with equals in handleStoreSearchSucceed when no store is found, so every search path
     * must set it before results arrive.
     */
    protected SearchType mSearchType;

    /**
     * Must be assigned by the subclass before any search, because error snackbars and
     * suggestTextSearch use it.
     */
    EditText mEtSearch;

    protected abstract void updateStoreAfterSearch();

    protected abstract Runnable getTimeoutSearchRunnable();

    /**
     * True only when the remote option is on and the order mixes special and standard products; an
     * order with only one kind gives false.
     */
    protected boolean shouldShowMoreStoresOption(PrinticularOrder printicularOrder) {
        return FirebaseSettings.isMoreStoreOptionEnabled(this)
                && printicularOrder.doesIncludeSpecialProducts()
                && printicularOrder.doesIncludeStandardProducts();
    }

    /**
     * The callback runs only on the positive button; the negative button just closes the dialog.
     */
    protected void confirmToRemoveSpecialProducts(MaterialDialog.SingleButtonCallback singleButtonCallback) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.msg_more_stores)
                .content(R.string.dialog_product_removal_msg)
                .positiveText(R.string.btn_remove).negativeText(R.string.btn_no)
                .onPositive(singleButtonCallback)
                .build();
        dialog.show();
    }

    /**
     * Called after setStore, so the description carries the id of the store just picked; with no
     * current print service id the event name ends with an empty suffix.
     */
    protected void logStoreClicked() {
        String psid = sPrinticularOrder.getCurrentPrintServiceIdOrEmpty();
        String eventName = "clicked_store_" + psid;
        String eventDescription = "An user clicked the store from the indicated print service " + sPrinticularOrder.getStore().getId();

        mTracker.logEvent("ORDER", eventName, eventDescription, null);
    }

    @Override
    public void storeSelected(int selectedPosition) {
        // The first entry of sStores, after any reordering by sortStores, is flagged as the
        // default print service store.
        checkStoreFulfilment(sStores.get(selectedPosition), selectedPosition == 0);
    }

    /**
     * Three outcomes: slow-fulfilment stores need a confirmation, a configured product-not-found
     * content may show a warning, and otherwise the selection commits at once.
     */
    protected void checkStoreFulfilment(Store store, boolean isDefaultPrintServiceStore) {
        if (store != null && store.getFulfillmentType() == Store.FulfillmentType.SLOW) {
            new MaterialDialog.Builder(StoreSearchBaseActivity.this)
                    .title(R.string.store_confirmation_title)
                    .content(R.string.store_confirmation_content)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive((materialDialog, dialogAction) -> commitStoreSelection(store, isDefaultPrintServiceStore))
                    .build()
                    .show();
        } else {
            // The store and target print service are set on the order before the conditions are
            // tested, since doesMeetAllConditions evaluates the order; if the user then closes the
            // warning, these settings remain on the order.
            ContentRepository repository = new ContentRepository();
            Content content = repository.getPromoDialog("ProductNotFoundWarning", sPrinticularOrder, this);
            if (content != null) {
                sPrinticularOrder.setStore(store, isDefaultPrintServiceStore);
                PrintServiceUtils.setTargetPrintService(sPrinticularOrder,
                        sPrinticularOrder.getAvailablePrintServices(this), store.getPrintServiceId(), this);
                if (content.doesMeetAllConditions(sPrinticularOrder)) {
                    commitStoreSelection(store, isDefaultPrintServiceStore);
                } else {
                    PromoDialogViewHolder contentDialogHolder = new PromoDialogViewHolder();
                    // The first handler only closes the warning; the second closes it and commits.
                    // Both read the dialog field when clicked, and it is assigned below before
                    // show.
                    contentDialogHolder.initProductNotFoundWarningDialog(this, content,
                            view -> dialog.dismiss(),
                            view -> {
                                dialog.dismiss();
                                commitStoreSelection(store, isDefaultPrintServiceStore);
                            });
                    isShowingDialog = true;

                    dialog = new MaterialDialog.Builder(this)
                            .customView(contentDialogHolder.getView(), false)
                            .backgroundColorRes(R.color.colorTransparent).cancelable(false)
                            .build();
                    dialog.show();
                }
            } else {
                // With no warning content configured, nothing needs checking and the pick is
                // committed directly.
                commitStoreSelection(store, isDefaultPrintServiceStore);
            }
        }
    }

    /**
     * Order matters: the store is set first, the target print service is then resolved from the
     * store's print service id, the currency follows that target, and the click log reads the
     * updated order.
     */
    private void commitStoreSelection(Store store, boolean isDefaultPrintServiceStore) {
        GeneralUtils.saveStoreAsFavour(this, store);

        sPrinticularOrder.setStore(store, isDefaultPrintServiceStore);
        PrintServiceUtils.setTargetPrintService(sPrinticularOrder,
                sPrinticularOrder.getAvailablePrintServices(this),
                store.getPrintServiceId(),
                this);
        PrintServiceUtils.setRetailerCurrency(sPrinticularOrder);

        logStoreClicked();
        goToNextScreen();
    }

    protected void suggestTextSearch() {
        mEtSearch.requestFocus();
        mEtSearch.setSelection(mEtSearch.length());
        // Posted so the keyboard opens after the focus request has taken effect.
        mEtSearch.post(() -> GeneralUtils.showKeyboard(StoreSearchBaseActivity.this));
    }

    /**
     * Returns false without searching when offline or when the field is empty; a field holding
     * only spaces is not empty and is searched. True means an asynchronous search has started.
     */
    protected boolean textSearch() {
        if (!ErrorUtils.checkNetworkAndDisplayErrorDialogIfNeeded(this)) {
            return false;
        }

        if (mEtSearch.getText().toString().isEmpty()) {
            ErrorUtils.displaySnackBar(mEtSearch, R.string.error_no_search_keyword);
            return false;
        }

        // Showing the dialog here also starts the timeout, and the dialog stays up through
        // geocoding and the store query that follows.
        showStoreSearchDialog();
        mSearchType = SearchType.textSearch;
        search(mEtSearch.getText().toString());
        return true;
    }

    private void search(String place) {
        // The keyword is extended with a country code before geocoding; failures are logged
        // against this extended keyword.
        String updatedSearchKeyword = GeneralUtils.getSearchKeywordWithCountryCode(this, place);

        GeocodingHelper.search(this, updatedSearchKeyword)
                .subscribe(new SingleObserver<Location>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Added to the shared composite disposable so the geocoding request is
                        // disposed together with the activity's other subscriptions.
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(Location location) {
                        // A Location argument selects the search(Location) overload, not this
                        // String one.
                        search(location);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Other exceptions show their raw message; the two known geocoder
                        // exception types are replaced with specific text and logged.
                        String errorMessage = e.getMessage();
                        if (e instanceof NoResultFromGeocoderException) {
                            errorMessage = getString(R.string.error_searching_text);
                            mTracker.logError("no_result_from_geocoder", updatedSearchKeyword);
                        } else if (e instanceof GeocoderNotAvailableException) {
                            errorMessage = getString(R.string.error_searching_text_not_available);
                            mTracker.logError("geocoder_not_available", updatedSearchKeyword);
                        }
                        timeoutHandler.removeCallbacks(timeoutSearchRunnable);
                        dismissStoreSearchDialog();
                        ErrorUtils.displaySnackBar(StoreSearchBaseActivity.this, mEtSearch, errorMessage);
                        suggestTextSearch();
                    }
                });
    }

    /**
     * Single-retailer builds query only the order's current print service; other builds query
     * every valid pickup print service.
     */
    protected void search(final Location location) {
        if (GeneralUtils.isSingleRetailer(this)) {
            searchStoreOnly(location);
        } else {
            searchStoreAndProducts(location);
        }
    }

    /**
     * Marker types: onError checks for them to choose the message and the logged error name.
     */
    static class NoResultFromGeocoderException extends Exception {
    }

    static class GeocoderNotAvailableException extends Exception {
    }

    private void searchStoreOnly(final Location location) {
        // When a text search already showed the dialog this returns early, so the timeout is not
        // posted a second time.
        showStoreSearchDialog();
        // Parsed before the branch, so a non-numeric print service id throws even when the v2 call
        // would not use it.
        int oldPrintServiceId = Integer.valueOf(sPrinticularOrder.getPrintService().getId());
        if (FirebaseSettings.useV2StoreCall(this)) {
            // The v2 call passes the print service object and product codes; the legacy call
            // passes the numeric id and product ids. Both hand results over without price
            // validation.
            getSdk().getV2Stores(location.getLatitude(), location.getLongitude(),
                    sPrinticularOrder.getPrintService(),
                    GeneralUtils.getPrintServiceSettings(this).getRetailerIds(),
                    sPrinticularOrder.getProductCodeList(),
                    new PrinticularCallback<Store[]>() {
                        @Override
                        public void onSuccess(Store[] stores) {
                            handleStoreSearchSucceed(stores, false);
                        }

                        @Override
                        public void onFailure(PrinticularSdkError e) {
                            handleStoreSearchFailed(e);
                        }
                    });
        } else {
            getSdk().getStores(oldPrintServiceId, sPrinticularOrder.getProductIdArray(),
                    GeneralUtils.getPrintServiceSettings(this).getRetailerIds(),
                    location.getLatitude(), location.getLongitude(),
                    new PrinticularCallback<Store[]>() {
                        @Override
                        public void onSuccess(Store[] stores) {
                            handleStoreSearchSucceed(stores, false);
                        }

                        @Override
                        public void onFailure(PrinticularSdkError e) {
                            handleStoreSearchFailed(e);
                        }
                    });
        }
    }

    /**
     * No product filter is sent (the v2 call gets an empty code list), so results are checked for
     * a priced product with validateStorePrice true.
     */
    private void searchStoreAndProducts(Location location) {
        showStoreSearchDialog();

        if (FirebaseSettings.useV2StoreCall(this)) {
            getSdk().getV2Stores(location.getLatitude(), location.getLongitude(),
                    getValidPickupPrintServices(),
                    GeneralUtils.getPrintServiceSettings(this).getRetailerIds(),
                    new ArrayList<>(), new PrinticularCallback<Store[]>() {
                @Override
                public void onSuccess(Store[] stores) {
                    handleStoreSearchSucceed(stores, true);
                }

                @Override
                public void onFailure(PrinticularSdkError printicularSdkError) {
                    handleStoreSearchFailed(printicularSdkError);
                }
            });
        } else {
            getSdk().getStoresWithProducts(
                    getValidPickupPrintServices(),
                    GeneralUtils.getPrintServiceSettings(this).getRetailerIds(),
                    location.getLatitude(), location.getLongitude(),
                    new PrinticularCallback<Store[]>() {
                        @Override
                        public void onSuccess(Store[] stores) {
                            handleStoreSearchSucceed(stores, true);
                        }

                        @Override
                        public void onFailure(PrinticularSdkError e) {
                            handleStoreSearchFailed(e);
                        }
                    });
        }
    }

    /**
     * When the order's content is enabled at all, only print services for which it is also enabled
     * are kept, which can leave an empty list; otherwise every pickup print service is returned
     * unchanged.
     */
    private List<PrintService> getValidPickupPrintServices() {
        List<PrintService> pickupPrintServices = sPrinticularOrder.getAvailablePickupPrintServices(this);
        List<PrintService> enabledServices = new ArrayList<>();

        if (promoUtils.shouldEnableContent(this, sPrinticularOrder.getContent())) {
            for (PrintService printService : pickupPrintServices) {
                if (promoUtils.shouldEnableContent(this, sPrinticularOrder.getContent(), printService)) {
                    enabledServices.add(printService);
                }
            }

            return enabledServices;
        } else {
            return pickupPrintServices;
        }
    }

    protected void handleStoreSearchSucceed(Store[] stores, boolean validateStorePrice) {
        timeoutHandler.removeCallbacks(timeoutSearchRunnable);
        dismissStoreSearchDialog();

        if (validateStorePrice) {
            // Both branches yield a resizable ArrayList; a bare Arrays.asList list would throw on
            // the removeAll and addAll in sortStores.
            sStores = filterStoresWithoutValidProduct(stores);
        } else {
            sStores = new ArrayList<>(Arrays.asList(stores));
        }

        sortStores();
        updateStoreAfterSearch();

        // Both search types show a snackbar and move focus to the text field, with a message
        // matching how the search began.
        if (sStores.size() == 0) {
            if (mSearchType.equals(SearchType.locationSearch)) {
                ErrorUtils.displaySnackBar(mEtSearch, R.string.no_stores_found_location);
                suggestTextSearch();
            } else if (mSearchType.equals(SearchType.textSearch)) {
                ErrorUtils.displaySnackBar(mEtSearch, R.string.no_stores_found);
                suggestTextSearch();
            }
        }
    }

    /*
     * Moves the first 3 active CVS stores within a distance of 2 to the top of the list
     */
    private void sortStores() {
        if (!BuildConfig.ENABLE_CVS_LIFTING) {
            return;
        }

        List<Store> cvsStores = new ArrayList<>();
        for (int i = 0; i < sStores.size(); i++) {
            Store store = sStores.get(i);
            // Stores keep their list order and the size check caps the count at three. Example:
            // [A(id 7, 1.0), B(id 3), C(id 7, 3.5), D(id 7, 0.5)] lifts A and D, giving [A, D, B,
            // C].
            if (store.getPrintServiceId() == 7
                    && store.getDistance() <= 2
                    && store.isActive()
                    && cvsStores.size() < 3) {
                cvsStores.add(store);
            }
        }

        if (cvsStores.size() > 0) {
            // removeAll then addAll at index 0 moves the chosen stores to the front in their
            // original relative order.
            sStores.removeAll(cvsStores);
            sStores.addAll(0, cvsStores);
        }
    }

    protected void handleStoreSearchFailed(PrinticularSdkError printicularSdkError) {
        timeoutHandler.removeCallbacks(timeoutSearchRunnable);
        dismissStoreSearchDialog();
        ErrorUtils.displaySnackBar(mEtSearch, R.string.error_searching_store);
        Timber.e(printicularSdkError.getMsg());

        String eventName = "failed_to_search_stores";
        // Description is the analytics name, error code and message, e.g. "StoreSearchScreen:
        // <code>, <msg>" unless a subclass overrides getAnalyticsName.
        String eventDescription = getAnalyticsName() + ": " +
                printicularSdkError.getCode() + ", " + printicularSdkError.getMsg();
        mTracker.logError(eventName, eventDescription);
    }

    /**
     * A store is kept only if its print service is among the order's available services and at
     * least one of its products has a non-null price; break stops after the first such product so
     * a store is never added twice. Stores with a null product list are dropped.
     */
    protected List<Store> filterStoresWithoutValidProduct(Store[] stores) {
        List<Store> storeList = Arrays.asList(stores);
        List<Store> filteredList = new ArrayList<>();

        for (Store store : storeList) {
            PrintService printService = PrintServiceUtils.getPrintServiceById(
                    sPrinticularOrder.getAvailablePrintServices(this),
                    store.getPrintServiceId());
            List<Product> products = store.getProducts();

            if (printService != null && products != null) {
                for (Product product : products) {
                    if (PrintServiceUtils.getPrice(this, printService, product, store) != null) {
                        filteredList.add(store);
                        break;
                    }
                }
            }
        }

        return filteredList;
    }

    private void showStoreSearchDialog() {
        // An already visible dialog means a search is running, so no second dialog or timeout is
        // created.
        if (mStoreSearchProgressDialog != null && mStoreSearchProgressDialog.isShowing()) {
            return;
        }

        mStoreSearchProgressDialog = new ProgressDialog(StoreSearchBaseActivity.this);
        mStoreSearchProgressDialog.setMessage(getString(R.string.searching_for_stores));
        mStoreSearchProgressDialog.setOnCancelListener(dialogInterface -> {
            timeoutHandler.removeCallbacks(timeoutSearchRunnable);
            // The toast is skipped while the activity is finishing; the application context is
            // used because the toast can outlive this activity.
            if (!isFinishing()) {
                Toast.makeText(StoreSearchBaseActivity.this.getApplicationContext(),
                        R.string.search_cancel, Toast.LENGTH_SHORT).show();
            }
        });
        mStoreSearchProgressDialog.show();
        // The timeout is armed only when a new dialog is created, matching the removal done on
        // every finish path.
        timeoutHandler.postDelayed(timeoutSearchRunnable, SEARCH_TIMEOUT);
    }

    protected void dismissStoreSearchDialog() {
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached; it is logged instead of crashing.
        try {
            if (mStoreSearchProgressDialog != null && mStoreSearchProgressDialog.isShowing()) {
                mStoreSearchProgressDialog.dismiss();
                timeoutHandler.removeCallbacks(timeoutSearchRunnable);

            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    protected void goToNextScreen() {
        // Single-retailer builds finish to return to the previous screen; other builds continue to
        // size selection.
        if (GeneralUtils.isSingleRetailer(this)) {
            finish();
        } else {
            goToChooseSizeActivity();
        }
    }

    protected void goToChooseSizeActivity() {
        Intent intent = new Intent(this, ChooseSizeActivity.class);
        startActivity(intent);
    }

    /**
     * Also used as the prefix of the store-search failure event description.
     */
    @Override
    protected String getAnalyticsName() {
        return "StoreSearchScreen";
    }
}
