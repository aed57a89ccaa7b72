/*
 * Shared base for the app's screens: it keeps the process-wide order in a static field, restores
 * it from disk after the process was recreated, and restarts the app when the order has no items.
 * After super.onCreate returns on the ready path, subclasses can rely on sPrinticularOrder,
 * mTracker and mCompositeDisposable being set. On creation it fetches print services when the
 * order has none and pushes sticker and gift products to the application's processor. On each
 * resume it logs the screen and checks the installed version against a server blacklist. The
 * progress, blacklist and subclass dialogs share one dialog field and the isShowingDialog flag, so
 * each show path dismisses or resets the old dialog first.
 */
package com.zenvatia.printicularandroid.screen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvaren.printicularsdk.PrinticularSDK;
import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.PrintService;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.galvaren.printicularsdk.model.jsonapi.Version;
import com.zenvatia.printicularandroid.PrinticularApplication;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker;
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity;
import com.zenvatia.printicularandroid.core.BaseView;
import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.model.PrinticularOrder;
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity;
import com.zenvatia.printicularandroid.screen.maintenance.view.MaintenanceActivity;
import com.zenvatia.printicularandroid.service.imagepreloader.GlideImagePreloader;
import com.zenvatia.printicularandroid.service.imagepreloader.ImagePreloader;
import com.zenvatia.printicularandroid.service.imagepreloader.PreloadType;
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker;
import com.zenvatia.printicularandroid.settings.CountryInfo;
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils;
import com.zenvatia.printicularandroid.util.ErrorUtils;
import com.zenvatia.printicularandroid.util.FileUtil;
import com.zenvatia.printicularandroid.util.FirebaseSettings;
import com.zenvatia.printicularandroid.util.FirstTimeDialogUtils;
import com.zenvatia.printicularandroid.util.FixedProductUtils;
import com.zenvatia.printicularandroid.util.GeneralUtils;
import com.zenvatia.printicularandroid.util.PromoUtils;

import io.reactivex.Notification;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import moe.banana.jsonapi2.ArrayDocument;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity implements BaseView {
  /**
   * File name under which onSaveInstanceState writes the order and onCreate reads it back, so both
   * sides must use this same key.
   */
  public static final String KEY_PRINTICULAR_ORDER_SINGLETON = "PRINTICULAR_SINGLETON";
  /**
   * A dialog whose tag equals this value is left open by dismissDialog.
   */
  public static final String KEY_DELIVERY_DIALOG = "DELIVERY";

  /**
   * The order shared by every screen; being static it outlives a single activity but not the
   * process, which is why it is also written to a file.
   */
  public static PrinticularOrder sPrinticularOrder;

  /**
   * Created in onCreate only on the ready path and cleared in onStop, so subscriptions added by
   * subclasses end when the screen stops; clear, unlike dispose, leaves the container usable for
   * later additions.
   */
  protected CompositeDisposable mCompositeDisposable;
  /**
   * True when the order has items or the screen implements AlwaysReadyActivity.
   */
  protected boolean mIsAppReady;

  protected PromoUtils promoUtils = new PromoUtils();
  /**
   * Single dialog slot shared by the progress, blacklist and promo dialogs; isShowingDialog
   * records whether the dialog held here is on screen.
   */
  protected MaterialDialog dialog;
  protected boolean isShowingDialog = false;
  protected AnalyticsTracker mTracker;
  protected ImagePreloader imagePreloader = new GlideImagePreloader();

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the static order to a file so that a later onCreate with saved state can recover it
    // when the static field has come back null.
    FileUtil.writeObjectToFile(this, sPrinticularOrder, KEY_PRINTICULAR_ORDER_SINGLETON);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* If the order was lost, restore it from disk. Disk writing is performed in onSaveInstanceState()
     * */
    if (savedInstanceState != null && sPrinticularOrder == null) {
      // The restored order is handed to the application first, because the static field is reset
      // from PrinticularApplication.getPrinticularOrder() a few lines below.
      PrinticularOrder order = (PrinticularOrder) FileUtil.readObjectFromFile(this, KEY_PRINTICULAR_ORDER_SINGLETON);
      PrinticularApplication.restorePrinticularOrder(order);
      sPrinticularOrder = order;
      Timber.i("savedInstanceState is not null, restored sPrinticularOrder");
    }

    /* Additional check on start if app data are not saved, which means that app should be restarted.
    *  Activities marked as AlwaysReadyActivity skip this check.
    * */
    mIsAppReady = isAppDataReady()
            || this instanceof AlwaysReadyActivity;

    // Runs on every creation, so the application's order replaces whatever was restored or left in
    // the static field.
    sPrinticularOrder = PrinticularApplication.getPrinticularOrder();
    // Both a ready app and a non-null order are needed; otherwise restartApp logs an event, resets
    // the order and relaunches the app, and this screen finishes without creating the disposable
    // container.
    if (mIsAppReady && sPrinticularOrder != null) {
      mTracker = ((PrinticularApplication) getApplication()).getAnalyticsTracker();
      mCompositeDisposable = new CompositeDisposable();
      // Called only on the ready path, since it dereferences sPrinticularOrder.
      getPrintServiceIfNeed();
    } else {
      restartApp();
      finish();
    }
  }

  private void getPrintServiceIfNeed() {
    // A null or empty list triggers a network fetch; a non-empty list means the services are
    // already loaded, so nothing is requested.
    List<PrintService> availablePrintServices = sPrinticularOrder.getAvailablePrintServices(this);
    if (availablePrintServices == null || availablePrintServices.size() <= 0) {

      // The first argument is sent as one comma-separated string of three names.
      getSdk().getPrintServices("null,template-card,wm-canvas",new PrinticularCallback<ArrayDocument<PrintService>>() {
              public void onSuccess(ArrayDocument<PrintService> printServiceArrayDocument) {
                // The order must hold the services before the sticker and gift lists are built,
                // because both lists are read from the application's order, which after onCreate
                // is this same object.
                sPrinticularOrder.setAvailablePrintServices(printServiceArrayDocument);
                List<Product> stickers = FixedProductUtils.Companion.getStickerProducts(BaseActivity.this, PrinticularApplication.getPrinticularOrder());
                List<Product> gifts = FixedProductUtils.Companion.getGiftProducts(BaseActivity.this, PrinticularApplication.getPrinticularOrder());

                ((PrinticularApplication) getApplication()).mProductProcessor.onNext(Notification.createOnNext(stickers));
                ((PrinticularApplication) getApplication()).mProductProcessor.onNext(Notification.createOnNext(gifts));

                // Client print services are taken from the document's included resources rather
                // than from its main data.
                ClientPrintServiceUtils.setAvailableClientPrintServices(printServiceArrayDocument.getIncluded(), sPrinticularOrder);
                // Runs after the client print services are set, because the dialog reads its
                // privacy URL from them through the order.
                showSouthAfricanPrivacyDialogIfApplicable();

                /* Preload images */
                imagePreloader.preloadImages(BaseActivity.this, PreloadType.PRODUCT_CATEGORY,
                        () -> sPrinticularOrder.getAvailablePrintServices(BaseActivity.this),
                        response -> null);
                // Both preloads take a supplier, so the service list is read from the order when
                // the preloader calls it; the result callbacks ignore the response and return
                // null.
                imagePreloader.preloadImages(BaseActivity.this, PreloadType.PRODUCT,
                        () -> sPrinticularOrder.getAvailablePrintServices(BaseActivity.this),
                        response -> null);
              }

              public void onFailure(PrinticularSdkError printicularSdkError) {
                // The error is logged and also pushed to the processor as an error notification,
                // so the stream that receives products on success carries the failure too.
                mTracker.logError("init_printservice_failed", printicularSdkError.getMsg());
                ((PrinticularApplication) getApplication()).mProductProcessor.onNext(Notification.createOnError(printicularSdkError));
                // Maintenance mode opens MaintenanceActivity unless this screen already is that
                // activity, so the screen is not opened on top of itself.
                if(printicularSdkError.isInMaintenanceMode() && !(BaseActivity.this instanceof MaintenanceActivity)){
                  goToMaintenanceScreen(printicularSdkError.getErrorTitle(), printicularSdkError.getMsg());
                }
              }
            });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    String analyticsName = getAnalyticsName();
    // Expects mTracker to be set; it is assigned on the ready path of onCreate or inside
    // restartApp.
    mTracker.logScreen(analyticsName);

    // Queries the blacklist on every resume, so the update dialog can appear on any screen.
    isAppBlacklisted();
  }

  @Override
  protected void onStop() {
    super.onStop();
    mCompositeDisposable.clear();

    if (dialog != null) {
      // Dismisses the dialog only while it is marked showing, then drops the reference so the next
      // show or stop starts from an empty slot.
      if (isShowingDialog) {
        dialog.dismiss();
        isShowingDialog = false;
      }
      dialog = null;
    }
  }

  @Override
  protected void onPause() {
    // Saves the order through the worker on every pause, including pauses where
    // onSaveInstanceState is not called.
    OrderRetainerWorker.Companion.orderRetainerSave(getApplicationContext());
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Screen name used for screen logging and built into the print-click event action.
   */
  protected abstract String getAnalyticsName();

  protected void logPrintButtonClicked() {
    // Example: a screen named "cart" with current service id "42" gives the action
    // "clicked_print_cart_42".
    String action = "clicked_print_" + getAnalyticsName() + "_"
            + sPrinticularOrder.getCurrentPrintServiceIdOrEmpty();
    mTracker.logEvent("ORDER", action, getAnalyticsName() + ": an user clicked print btn", null);
  }

  public void showProgressDialog() {
    // An old dialog marked showing is dismissed first, and a showing flag with no dialog is reset,
    // so the flag is not left set without its dialog.
    if(isShowingDialog && dialog != null){
        dialog.dismiss();
    }else if(isShowingDialog && dialog == null){
        isShowingDialog = false;
    }
    // Indeterminate progress that the user cannot cancel, so it stays until code dismisses it, as
    // dismissDialog or onStop do.
    dialog = new MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0)
            .cancelable(false).build();
    isShowingDialog = true;
    dialog.show();
  }

  public void dismissDialog() {
    // A dialog tagged KEY_DELIVERY_DIALOG stays open and its flag is left unchanged, so
    // hideLoading cannot close it.
    if (dialog != null && dialog.getTag() != null && dialog.getTag().equals(BaseActivity.KEY_DELIVERY_DIALOG)){
        return;
    }
    // Clears the flag but keeps the dialog reference, so onStop later skips dismissing and only
    // drops the reference.
    isShowingDialog = false;
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  // -----------------------------------------------------------
  // General Activity checks
  // -----------------------------------------------------------

  protected boolean isAppDataReady() {
    // Reads the application's order, not the static field; a null or empty item list counts as
    // lost state and returns false.
    List<OrderItem> orderItemList = PrinticularApplication.getPrinticularOrder().getOrderItems();
    if (orderItemList == null || orderItemList.size() == 0) {
      Timber.e("App should restart");
      return false;
    } else {
      Timber.i("App is fine");
      return true;
    }
  }

  protected void restartApp() {
    // onCreate can reach this before mTracker is assigned, so the tracker is fetched here when
    // missing.
    if (mTracker == null) {
      mTracker = ((PrinticularApplication) getApplication()).getAnalyticsTracker();
    }
    mTracker.logEvent("ERROR", "restart_app", "restarting app", null);

    ((PrinticularApplication) getApplication()).resetOrder();
    // Relaunches the package's launch activity with the current task cleared; the caller finishes
    // this activity afterwards.
    Intent i = getBaseContext()
            .getPackageManager()
            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    i.setAction(Intent.ACTION_VIEW);
    startActivity(i);
  }

  protected PrinticularSDK getSdk() {
    // A remote setting picks the SDK instance: with the new uploader it is built from a named
    // private preferences file, otherwise from this context.
    return FirebaseSettings.isNewUploaderEnabled(this)
            ? PrinticularSDK.shared(getSharedPreferences("com.galvaren.photoprintsplus", MODE_PRIVATE))
            : PrinticularSDK.shared(this);
  }

  // -----------------------------------------------------------
  // Photo validation checks
  // -----------------------------------------------------------

  protected boolean removeInvalidPhotos() {
    boolean photosRemoved = false;

    // Uses the iterator's remove so items can be dropped while looping without a
    // ConcurrentModificationException; the result is true when at least one item was removed.
    for (Iterator<OrderItem> iterator = sPrinticularOrder.getOrderItems().iterator(); iterator.hasNext();) {
      OrderItem orderItem = iterator.next();
      if (!orderItem.getPhoto().isValid()) {
        iterator.remove();
        photosRemoved = true;
      }
    }

    return photosRemoved;
  }

  public void hideKeyboard() {
    // The focused view supplies the window token; with no focused view the keyboard is left as it
    // is.
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  protected void revertToFirstScreen() {
    // Finishes this screen and opens AddPhotosActivity with a plain intent, so other activities in
    // the back stack are left as they are.
    finish();
    startActivity(new Intent(this, AddPhotosActivity.class));
  }

  protected void showSouthAfricanPrivacyDialogIfApplicable() {
    CountryInfo currentCountry = GeneralUtils.getCurrentCountry(this).getCountryInfo();
    // Applies only to the ZA country, and only while the first-time check reports that the dialog
    // has not been shown.
    boolean isApplicableToSouthAfricaAndNotShown = currentCountry == CountryInfo.ZA &&
            !FirstTimeDialogUtils.INSTANCE.hasShownSouthAfricanPrivacyDialog(this);

    if (isApplicableToSouthAfricaAndNotShown) {
      String privacyUrl = ClientPrintServiceUtils.getPrivacyUrl(sPrinticularOrder);

      // Without a privacy URL, whether null or empty, no dialog is shown.
      if (privacyUrl != null && !privacyUrl.isEmpty()) {
        FirstTimeDialogUtils.INSTANCE.getSouthAfricanPrivacyDialog(this, Uri.parse(privacyUrl))
                .show();
      }
    }
  }

  private void isAppBlacklisted() {
    // Uses the context-based SDK instance here, not the choice made by getSdk.
    PrinticularSDK.shared(this).getVersionBlacklist(new PrinticularCallback<Version>() {
      @Override
      public void onSuccess(Version version) {
        List<String> blackList = version.getBlackList();

        // Iterate over the black list patterns and determine if we are a blocked app
        for(String blackListItem : blackList){
          // Each entry is a regular expression; the first match shows the dialog and ends the
          // loop.
          if(isVersionBlacklisted(blackListItem)){
            showBlacklistDialog();
            break;
          }
        }
      }

      @Override
      public void onFailure(PrinticularSdkError printicularSdkError) {
        // A failed lookup is only logged, so the screen stays usable.
        mTracker.logError("CONFIG", "Failed to get version blacklist");
      }
    });
  }

  /**
   * matches() requires the whole installed version name to match. For example, for "12.0.0",
   * "12\\..*" matches but "12" does not. An invalid pattern makes compile throw PatternSyntaxException.
   */
  private boolean isVersionBlacklisted(String blackListVersion){
    Pattern pattern = Pattern.compile(blackListVersion);

    String versionName;
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // If the package info cannot be found, the version counts as not blocked.
      return false;
    }

    // Return with the result of the match
    return pattern.matcher(versionName).matches();
  }

  private void showBlacklistDialog(){
    // When a dialog is marked showing, it is dismissed but the flag stays set, so the check below
    // builds no blacklist dialog on this call.
    if(isShowingDialog && dialog != null){
      dialog.dismiss();
    } else if(isShowingDialog && dialog == null){
      isShowingDialog = false;
    }

    if(!isShowingDialog){
      View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.layout_blacklist_version, null);

      final Button updateButton = view.findViewById(R.id.button_okay_got_it);
      // The button opens the store app's listing for this package and falls back to the web
      // listing when no activity handles the market URI; it clears the flag but does not dismiss
      // the dialog.
      updateButton.setOnClickListener(v -> {
        final String appPackageName = getPackageName();
        isShowingDialog = false;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
      });

      // Not cancelable, so back presses and outside touches do not close it and the update button
      // is the way out.
      dialog = new MaterialDialog.Builder(BaseActivity.this)
              .positiveColor(R.color.colorAccent)
              .customView(view, false)
              .cancelable(false)
              .build();

      // Nothing is shown while the activity is finishing, and the flag is set only when the dialog
      // is actually shown.
      if(!isFinishing()) {
        isShowingDialog = true;
        dialog.show();
      }
    }
  }

  // --- BaseView Implementation

  @Override
  public void showLoading() {
    // Posts to the UI thread, so callers on any thread can request the progress dialog.
    runOnUiThread(this::showProgressDialog);
  }

  @Override
  public void hideLoading() {
    runOnUiThread(this::dismissDialog);
  }

  @Override
  public void showErrorMessage(String message) {
    // Shows a snackbar anchored to the window's decor view.
    runOnUiThread(() -> ErrorUtils.displaySnackBar(BaseActivity.this, getWindow().getDecorView(), message));
  }

  @Override
  public void showErrorMessage(int stringResId, String... formattingArgs) {
    // A null varargs array falls back to the unformatted string; an empty array still goes through
    // the formatting overload.
    if (formattingArgs != null) {
      showErrorMessage(getString(stringResId, formattingArgs));
    } else {
      showErrorMessage(getString(stringResId));
    }
  }

  public void goToMaintenanceScreen(String title, String reason){
    // Title and message travel as extras under the keys title and body.
    Intent i = new Intent(this, MaintenanceActivity.class);
    i.putExtra("title", title);
    i.putExtra("body", reason);
    startActivity(i);
  }
}
