/*
 * Shows the final confirmation screen after an order is placed and lets the user begin a new one.
 * onCreate stops at once unless the app is ready and the shared order has a print service.
 * Otherwise it inflates the views and clears the retained order. It then saves the id and time of
 * the order passed in the intent, and fills the thank-you, order-number, pickup or kiosk, and
 * content sections from the shared order and that intent order. Tapping the button or pressing
 * back runs the app-rater prompt. When the prompt is not shown, or is declined or cancelled, the
 * shared order is reset and the add-photos screen opens as a fresh task.
 */
package com.zenvatia.printicularandroid.screen.confirmation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvaren.materialapprater.MaterialAppRater;
import com.galvaren.printicularsdk.model.jsonapi.V2Order;
import com.galvaren.printicularsdk.model.jsonapi.base.IOrder;
import com.galvaren.printicularsdk.model.jsonapi.base.IStore;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType;
import com.zenvatia.printicularandroid.PrinticularApplication;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface;
import com.zenvatia.printicularandroid.databinding.ActivityConfirmationBinding;
import com.zenvatia.printicularandroid.model.ContentRepository;
import com.zenvatia.printicularandroid.model.conditiondata.Confirmation;
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity;
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin;
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker;
import com.zenvatia.printicularandroid.settings.ButtonSettings;
import com.zenvatia.printicularandroid.ui.ButtonInflater;
import com.zenvatia.printicularandroid.util.AddressUtils;
import com.zenvatia.printicularandroid.util.GeneralUtils;

/**
 * Last screen of the order flow.
 * The order is done and the user can start another order.
 */
public class ConfirmationActivity extends DynamicLinkActivityKotlin implements View.OnClickListener {

    /**
     * Intent extra key for the placed order, which onCreate casts to V2Order. When the extra is
     * absent, the order-number text is hidden and no last-order id is saved.
     */
    public static final String KEY_ORDER = "KEY_ORDER";

    Toolbar mToolbar;
    TextView           mTvThankYou;
    TextView           mTvEmailMsg;
    TextView           mTvPickUp;
    TextView           mTvOrderNumber;
    Button             mBtnOrderMore;
    TextView           happyPrinting;
    ImageView          icon;

    ActivityConfirmationBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App not ready or no order: restart the app.
        if (!isAppReady() || sPrinticularOrder == null || sPrinticularOrder.getPrintService() == null) {
            // Return right after finish() so nothing below runs; every later step reads
            // sPrinticularOrder and its print service. When the app is not ready the base class has
            // restarted it already.
            if (isAppReady()) restartApp();
            finish();
            return;
        }

        // bindViews inflates the binding, so it must run before setContentView reads
        // binding.getRoot() and before any view field below is used.
        bindViews();
        setContentView(binding.getRoot());

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // Up navigation is hidden because this screen ends the flow; leaving goes through
            // onClick.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Clear the cached order
        clearCachedOrder();
        // Get the order object.
        IOrder order = (V2Order) getIntent().getSerializableExtra(KEY_ORDER);

        // Save the last placed order id and time.
        SharedPreferences orderPrefs = getSharedPreferences("com.galvaren.photoprintsplus.userdetails", MODE_PRIVATE);
        // Records the order id and a millisecond wall-clock timestamp under fixed keys. apply()
        // writes asynchronously. When the intent carried no order nothing is put, so the earlier
        // values stay.
        SharedPreferences.Editor editor = orderPrefs.edit();
        if (order != null) {
            editor.putString("LastPlacedOrderId", order.getId());
            editor.putLong("LastPlacedOrderTimeStamp", System.currentTimeMillis());
        }
        editor.apply();


        // The thank-you string takes the app name as its single format argument.
        String thankYouForUsing = String.format(getString(R.string.thank_you_for_using), getString(R.string.app_name));
        mTvThankYou.setText(thankYouForUsing);

        // The order number is shown only when the metadata flag is present and true and the intent
        // supplied an order. The null check on the Boolean comes first because unboxing null would
        // throw.
        if (sPrinticularOrder != null && sPrinticularOrder.getPrintService() != null
                && sPrinticularOrder.getPrintService().getMetaData() != null && sPrinticularOrder.getPrintService().getMetaData().shouldDisplayAutopilotOrderId() != null
                && sPrinticularOrder.getPrintService().getMetaData().shouldDisplayAutopilotOrderId() && order != null) {
            String orderNumberText = String.format(getString(R.string.order_number), order.getId());
            mTvOrderNumber.setText(orderNumberText);
        } else {
            mTvOrderNumber.setVisibility(View.GONE);
        }

        IStore store = null;
        if (sPrinticularOrder != null && sPrinticularOrder.getPrintService() != null) {
            store = sPrinticularOrder.getStore();
        }
        if (store != null) {
            // The address text is the store name and first line, each followed by a newline. The
            // city, state and postcode line is appended only when the helper returns non-empty
            // text.
            String storeAddress = store.getName() + "\n" + store.getLine1() + "\n";
            String cityStatePostcode = AddressUtils.INSTANCE.getStoreCityStatePostCodeString(store);
            if (!TextUtils.isEmpty(cityStatePostcode)) {
                storeAddress += cityStatePostcode;
            }

            // Stays empty for fulfillment types other than pickup and kiosk, so the pickup view
            // keeps whatever visibility the layout gives it.
            String pickUpFormat = "";

            if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.PICKUP) {
                // With an estimated pickup time, the ETA string gets two arguments: the parsed
                // time and the address. Without one, only the address is formatted.
                if (store.getEstimatedPickupTime() != null && !store.getEstimatedPickupTime().isEmpty()) {
                    pickUpFormat = String.format(getString(R.string.pickup_at_eta), GeneralUtils.INSTANCE.pickupParse(this, store), storeAddress);
                } else {
                    pickUpFormat = String.format(getString(R.string.pickup_at), storeAddress);
                }
            } else if (sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.KIOSK) {
                // Kiosk orders also replace the email message with one naming the store.
                mTvEmailMsg.setText(String.format(getString(R.string.email_msg_kiosk), store.getName()));
                pickUpFormat = String.format(getString(R.string.kiosk_location), storeAddress);
            }

            if (!TextUtils.isEmpty(pickUpFormat)) {
                mTvPickUp.setText(pickUpFormat);
                mTvPickUp.setVisibility(View.VISIBLE);
            }
        } else {
            mTvPickUp.setVisibility(View.GONE);
        }

        mBtnOrderMore.setOnClickListener(this);
        setBtnDoneColor();

        if (sPrinticularOrder != null) {
            // Each confirmation content entry is converted and tested against the order; when
            // several pass, the last one in list order is kept.
            Confirmation confirmationData = null;

            if (PrinticularApplication.getPrinticularOrder().getConfirmationContent() != null) {
                for (Content content : PrinticularApplication.getPrinticularOrder().getConfirmationContent()) {
                    Confirmation data = new ContentRepository().getConfirmationContent(this, content);
                    if (data != null) {
                        if (data.doesMeetAllConditions(sPrinticularOrder)) {
                            confirmationData = data;
                        }
                    }

                }
            }

            // A matching entry hides the fallback text. With no match, any fragment in the content
            // container is removed and the fallback text is shown instead.
            if (confirmationData != null && confirmationData.doesMeetAllConditions(sPrinticularOrder)) {
                happyPrinting.setVisibility(View.GONE);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.fragment_content);
                FragmentTransaction ft = fm.beginTransaction();
                if (fragment != null) {
                    ft.remove(fragment);
                }
                ft.commit();

                happyPrinting.setVisibility(View.VISIBLE);

            }
        }
    }

    private void bindViews() {
        binding = ActivityConfirmationBinding.inflate(getLayoutInflater());
        mToolbar = binding.layoutToolbar.toolbar;
        mTvThankYou = binding.tvThankYou;
        mTvEmailMsg = binding.tvEmailMsg;
        mTvPickUp = binding.tvPickUp;
        mTvOrderNumber = binding.tvOrderNumber;
        mBtnOrderMore = binding.btnOrderMore;
        happyPrinting = binding.tvHappyPrinting;
        icon = binding.ivIcon;
    }

    /**
     * Colors the order-more button from ButtonSettings chosen for this order, passing true for
     * every fulfillment type except pickup. The background is always set; the text color and the
     * two debug events for button text and logo apply only to pickup.
     */
    private void setBtnDoneColor() {
        if (sPrinticularOrder == null || sPrinticularOrder.getPrintService() == null) {
            return;
        }
        boolean isPickupOpt = sPrinticularOrder.getPrintService().getFulfillmentType() == FulfillmentType.PICKUP;
        ButtonSettings buttonSettings = ButtonInflater.INSTANCE.getButtonSettings(this, sPrinticularOrder, !isPickupOpt);

        ButtonInflater.INSTANCE.setBackground(mBtnOrderMore,
                ContextCompat.getColor(this, buttonSettings.getColorRes()));
        if (isPickupOpt) {
            mBtnOrderMore.setTextColor(ContextCompat.getColor(this, buttonSettings.getTextColorRes()));
            getTracker().logEvent(AnalyticsInterface.Category.DEBUG, AnalyticsInterface.SubCategory.INFO, "display_pickup_button_text", getString(buttonSettings.getStringRes()), null, null);
            getTracker().logEvent(AnalyticsInterface.Category.DEBUG, AnalyticsInterface.SubCategory.INFO, "display_pickup_button_logo", buttonSettings.getNameOfLogo(), null, null);
        }
    }

    @Override
    public void onClick(View v) {
        // show() returns whether the rating dialog was displayed. If it was not, the new order
        // starts at once; if it was, only the negative and cancel callbacks set here start it.
        if (!MaterialAppRater.context(this)
                .showAgainWhenAppVersionNameChanged(true)
                .setOnNegative((dialog, which) -> {
                    startNewOrder();
                })
                .setOnCancel(cancel -> {
                    startNewOrder();
                })
                .show()) {
            startNewOrder();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the order-more button; onClick ignores its view argument, so null is
        // accepted.
        onClick(null);
    }

    /**
     * Clears the order held by the background order retainer, since this order has been placed;
     * onCreate calls it before reading the intent order.
     */
    private void clearCachedOrder() {
        OrderRetainerWorker.Companion.orderRetainerClear(this.getApplicationContext());
    }

    private void startNewOrder() {
        PrinticularApplication app = (PrinticularApplication) getApplication();
        // The shared order is reset before navigating so the add-photos screen starts empty.
        app.resetOrder();
        goToAddPhotosActivity();
    }

    private void goToAddPhotosActivity() {
        Intent intent = new Intent(this, AddPhotosActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity in the current task, so back from the
        // add-photos screen cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public String getAnalyticsName() {
        return "ConfirmationScreen";
    }
}
