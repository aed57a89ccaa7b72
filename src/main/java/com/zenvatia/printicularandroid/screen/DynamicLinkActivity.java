/*
 * Checks the launching intent for a dynamic link on every resume and records the link on the
 * shared order. When the link carries a promotion_id, it fetches that content, stores it on the
 * order and passes it to showPromoDialog. There, the content's redirect setting and whether this
 * screen is AddPhotosActivity decide between two outcomes. Either the app goes back to the first
 * screen with the promo flag set, or the Landing promo dialog opens here.
 */
package com.zenvatia.printicularandroid.screen;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.galvaren.printicularsdk.PrinticularSDK;
import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.model.ContentRepository;
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity;
import com.zenvatia.printicularandroid.ui.PromoDialogViewHolder;

import timber.log.Timber;

/**
 * Resolves the Firebase Dynamic Link payload when the screen resumes.
 *
 * If the link contains a promotion id, the promotion content is requested
 * from the API and a promo dialog is shown, or the user is redirected
 * to {@link AddPhotosActivity} when the content asks for it.
 */
public abstract class DynamicLinkActivity extends BaseActivity {

  @Override
  protected void onResume() {
    // Runs on each resume with the same intent, so a link can be resolved again after the user
    // returns to the screen.
    super.onResume();

    //Firebase Dynamic link:
    FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
            .addOnSuccessListener(this::onSuccess)
            .addOnFailureListener(this::onFailure);
  }


  public void onFailure(Exception e) {
    Timber.e("No Dynamic Links", e);
    mTracker.logError("failed_to_get_dynamic_link", "Failed to get Firebase Dynamic link");
  }

  public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
    // A null result or a missing link means there is nothing to record.
    if (pendingDynamicLinkData == null || pendingDynamicLinkData.getLink() == null) {
      return;
    }

    //Keep the clicked promo link on the order
    sPrinticularOrder.setClickedEventLink(pendingDynamicLinkData.getLink());

    String eventId = pendingDynamicLinkData.getLink().
            getQueryParameter("promotion_id");

    // Without a promotion_id, or with an empty one, only the link is recorded.
    if (eventId == null || eventId.isEmpty()) {
      return;
    }

    PrinticularSDK.shared(DynamicLinkActivity.this).getContent(eventId, new PrinticularCallback<Content>() {
      @Override
      public void onSuccess(Content content) {
        sPrinticularOrder.setContent(content);
        // Passing true on AddPhotosActivity makes the dialog show here instead of redirecting to
        // the same screen again.
        showPromoDialog(content, DynamicLinkActivity.this instanceof AddPhotosActivity);
      }

      @Override
      public void onFailure(PrinticularSdkError printicularSdkError) {
        Timber.e("No Dynamic Links", printicularSdkError);
        mTracker.logError("failed_to_get_dynamic_link", "Failed to get Firebase Dynamic link config from the server");
      }
    });

  }

  public void showPromoDialog(Content content, boolean shouldDismiss) {
    // Any dialog marked showing is dismissed, and the flag is cleared before a new dialog is
    // built.
    if (isShowingDialog && dialog != null) {
      dialog.dismiss();
      isShowingDialog = false;
    } else if (isShowingDialog && dialog == null) {
      isShowingDialog = false;
    }

    if (isShowingDialog) {
      return;
    }

    if (content.getContentData().isRedirectToFirstScreen() && !shouldDismiss) {
      // Sets the order's promo flag before leaving, so it travels with the shared order to
      // AddPhotosActivity.
      sPrinticularOrder.setShouldShowPromoDialog(true);
      revertToFirstScreen();
    } else {
      sPrinticularOrder.setShouldShowPromoDialog(false);
      ContentRepository contentRepository = new ContentRepository();
      // Looks up the promo for the Landing location; no dialog appears unless it exists and all
      // its conditions hold for the current order.
      com.zenvatia.printicularandroid.model.conditiondata.Content promoDialog = contentRepository.getPromoDialog("Landing", sPrinticularOrder, this);

      if(promoDialog != null && promoDialog.doesMeetAllConditions(sPrinticularOrder)){
        PromoDialogViewHolder promoDialogViewHolder = new PromoDialogViewHolder();
        // The close action dismisses through the dialog field, so it closes whichever dialog the
        // field holds when clicked.
        promoDialogViewHolder.initPromoDialog(this, promoDialog, v->dialog.dismiss());

        dialog = new MaterialDialog.Builder(DynamicLinkActivity.this)
                .customView(promoDialogViewHolder.getView(), false)
                .backgroundColorRes(R.color.colorTransparent)
                .cancelable(true)
                .build();

        // Nothing is shown while the activity is finishing, and the flag is set only when the
        // dialog is actually shown.
        if(!isFinishing()) {
          isShowingDialog = true;
          dialog.show();
        }
      }
    }
  }
}
