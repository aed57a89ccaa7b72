/*
 * Wraps reads of Firebase Remote Config values. Each getter takes the singleton, reads one key,
 * optionally converts or checks the value, reports the key and value through logConfiguration, and
 * returns the value. A static set records the keys already reported, so each key is sent to
 * analytics only once until resetLoggingStatus clears the set. logAllConfigs calls a group of
 * getters only for that reporting side effect. The Context is used only to reach the application
 * object, which must be a PrinticularApplication.
 */
package com.zenvatia.printicularandroid.util;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galvaren.printicularsdk.model.jsonapi.Product;
import com.zenvatia.printicularandroid.PrinticularApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class FirebaseSettings {

    //config keys
    private final static String CROPPING_OFF = "android_cropping_off";
    /**
     * These strings are the Remote Config parameter keys. They also serve as the prefixes of the
     * analytics item names built in logConfiguration.
     */
    private final static String DISABLE_PRODUCT_CATEGORY = "android_disable_product_category";
    private final static String ENABLE_MORE_STORE_OPTION = "android_enable_more_store";
    private final static String SPECIAL_PRODUCT_STORE_DISTANCE = "android_spprod_store_distance";
    private final static String PRESIGNED_URL_UPLOAD_ENABLED = "enable_new_uploader";
    private final static String PHOTO_SOURCE_ARRANGEMENT = "photo_source_arrangement";
    private final static String PREVIEW_DIALOG_BACKGROUND = "preview_dialog_bg";
    private final static String ENABLE_SHIPPING_OPTIONS = "enable_shipping_options";
    private static final String ENABLE_VIBRATION = "android_enable_vibration";
    private static final String ENABLE_AUTO_CROP = "android_enable_auto_crop";
    private static final String ENABLE_LOW_RES_WARNING = "enable_low_res_warning";
    private static final String ENABLE_UPSELL_FRAGMENT = "enable_upsell_fragment";
    private static final String ENABLE_DESIGNER_PRINT_PRODUCTS = "enable_designer_print_products";
    private static final String DISPLAY_MAP_LETTERS = "display_map_letters";
    private static final String UPSELL_DATA = "upsell_data";
    private static final String PRODUCT_VARIANT = "product_variant";
    private static final String ENABLE_ALTERNATE_PLACE_ORDER_BUTTON_TEXT = "enable_alternate_place_order_button_text";
    private static final String COOL_DOWN_PERIOD = "order_cool_down";
    private static final String ENABLE_V2_STORE_CALL = "enable_v2_store_call";
    private static final String ENABLE_PRICE_DISPLAY = "enable_price_display";

    /**
     * This is the event category for every configuration report.
     */
    private static final String GA_CONFIGURATION = "Configuration";

    /**
     * Stores keys, not key-value pairs, so a value that changes later is not reported again until
     * the set is cleared.
     */
    private static final Set<String> SET_LOGGED_ITEM = new HashSet<>(); // track what have been logged

    public static void resetLoggingStatus() {
        // After clearing, the next read of each key reports again.
        SET_LOGGED_ITEM.clear();
    }

    /**
     * Return values are discarded. The blank Product and the vibration code "0" exist only to
     * trigger the reads and their logging.
     */
    public static void logAllConfigs(Context context) {
        isCroppingOff(context);
        isProductAvailable(context, new Product());
        isMoreStoreOptionEnabled(context);
        isSpecialProductStoreSearchEnabled(context);
        getSpecialProductStoreDistance(context);
        isNewUploaderEnabled(context);
        getOrderOfPhotoSources(context);
        getPreviewDialogBackgroundColorString(context);
        isShippingOptionsEnable(context);
        isVibrationsEnabled(context, "0");
        isAutoCropEnabled(context);
        isLowResWarningEnabled(context);
        displayMapLetters(context);
        getCoolDownPeriod(context);
    }

    /**
     * Remote Config returns false for a boolean key that has neither a fetched nor a default
     * value.
     */
    public static boolean useV2StoreCall(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean b = firebaseRemoteConfig.getBoolean(ENABLE_V2_STORE_CALL);
        logConfiguration(context, ENABLE_V2_STORE_CALL, String.valueOf(b));
        return b;
    }

    public static boolean enablePriceDisplay(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean b = firebaseRemoteConfig.getBoolean(ENABLE_PRICE_DISPLAY);
        logConfiguration(context, ENABLE_PRICE_DISPLAY, String.valueOf(b));
        return b;
    }

    /**
     * The cool-down is returned exactly as configured, and Remote Config returns 0 when no value
     * is set.
     */
    public static long getCoolDownPeriod(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        long cd = firebaseRemoteConfig.getLong(COOL_DOWN_PERIOD);
        logConfiguration(context, COOL_DOWN_PERIOD, String.valueOf(cd));
        return cd;
    }

    public static boolean enableAlternatePlaceOrderButtonText(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean b = firebaseRemoteConfig.getBoolean(ENABLE_ALTERNATE_PLACE_ORDER_BUTTON_TEXT);
        logConfiguration(context, ENABLE_ALTERNATE_PLACE_ORDER_BUTTON_TEXT, String.valueOf(b));
        return b;
    }

    /**
     * An empty string and the literal text "null" both become null. Null is then logged through
     * string concatenation as "product_variant_null".
     */
    public static String getProductVariantTag(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String keyOpenpodeUpsellText = firebaseRemoteConfig.getString(PRODUCT_VARIANT);
        // getString never returns null (it gives "" when unset), so calling equals here cannot
        // throw.
        if (keyOpenpodeUpsellText.equals("null") || keyOpenpodeUpsellText.equals("")) {
            keyOpenpodeUpsellText = null;
        }
        logConfiguration(context, PRODUCT_VARIANT, keyOpenpodeUpsellText);
        return keyOpenpodeUpsellText;
    }

    /**
     * The JSON is returned unparsed. The whole string also becomes part of the analytics item name
     * after punctuation replacement.
     */
    public static String getUpsellJson(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String keyUpsellData = firebaseRemoteConfig.getString(UPSELL_DATA);
        logConfiguration(context, UPSELL_DATA, keyUpsellData);
        return keyUpsellData;
    }

    public static boolean displayMapLetters(Context context) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean displayMapLetters = firebaseRemoteConfig.getBoolean(DISPLAY_MAP_LETTERS);
        logConfiguration(context, DISPLAY_MAP_LETTERS, String.valueOf(displayMapLetters));
        return displayMapLetters;
    }


    public static boolean enableUpsellFragment(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean enableUpsellFragment = firebaseRemoteConfig.getBoolean(ENABLE_UPSELL_FRAGMENT);
        logConfiguration(context, ENABLE_UPSELL_FRAGMENT, Boolean.toString(enableUpsellFragment));
        return enableUpsellFragment;
    }

    public static boolean enableDesignerPrintProductSetting(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean enableDesignerProduct = firebaseRemoteConfig.getBoolean(ENABLE_DESIGNER_PRINT_PRODUCTS);
        logConfiguration(context, ENABLE_DESIGNER_PRINT_PRODUCTS, Boolean.toString(enableDesignerProduct));
        return enableDesignerProduct;
    }

    public static boolean isLowResWarningEnabled(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean isLowResEnabled = firebaseRemoteConfig.getBoolean(ENABLE_LOW_RES_WARNING);
        logConfiguration(context, ENABLE_LOW_RES_WARNING, Boolean.toString(isLowResEnabled));
        return isLowResEnabled;
    }

    public static boolean isAutoCropEnabled(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean isAutoCropEnabled = firebaseRemoteConfig.getBoolean(ENABLE_AUTO_CROP);
        logConfiguration(context, ENABLE_AUTO_CROP, Boolean.toString(isAutoCropEnabled));
        return isAutoCropEnabled;
    }

    /**
     * Strips square brackets and splits on commas, so "[a,b,c]" gives [a, b, c]. Spaces are kept,
     * so "[a, b]" yields "a" and " b".
     */
    public static List<String> getOrderOfPhotoSources(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String orderOfPhotoSources = firebaseRemoteConfig.getString(PHOTO_SOURCE_ARRANGEMENT);
        if (orderOfPhotoSources != null && !orderOfPhotoSources.isEmpty())
        {
            logConfiguration(context, PHOTO_SOURCE_ARRANGEMENT, orderOfPhotoSources);
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(orderOfPhotoSources.replace("[", "").replace("]", "").split(","));
        }
        else
        {
            // An empty value returns null without logging anything.
            return null;
        }
    }

    /**
     * The value "0" disables vibration everywhere and "3" enables it for every code. Any other
     * value enables only the matching code: a value of "2" gives true for code "2" and false for
     * code "1".
     */
    public static boolean isVibrationsEnabled(Context context, String vibrationCodeValue) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String value = firebaseRemoteConfig.getString(ENABLE_VIBRATION);
        logConfiguration(context, ENABLE_VIBRATION, value);
        if (value.equals("0")) {
            return false;
        }

        return value.equals("3") || value.equals(vibrationCodeValue);
    }

    public static boolean isCroppingOff(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean croppingOff = firebaseRemoteConfig.getBoolean(CROPPING_OFF);
        logConfiguration(context, CROPPING_OFF, Boolean.toString(croppingOff));
        return croppingOff;
    }

    public static boolean isShippingOptionsEnable(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean enableShippingOptions = firebaseRemoteConfig.getBoolean(ENABLE_SHIPPING_OPTIONS);
        logConfiguration(context, ENABLE_SHIPPING_OPTIONS, Boolean.toString(enableShippingOptions));
        return enableShippingOptions;
    }

    /**
     * Returns false when the product's category id appears in the comma-separated disabled list.
     * For example, "3, 7" with category 7 gives false, because each entry is trimmed before
     * parsing. A non-numeric entry throws NumberFormatException from Integer.valueOf.
     */
    public static boolean isProductAvailable(Context context, Product product)
    {
        boolean result = true;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String csvIds = firebaseRemoteConfig.getString(DISABLE_PRODUCT_CATEGORY);
        if (csvIds == null || csvIds.isEmpty())
        {
            // With no list configured, the single entry "-1" is checked instead.
            csvIds = "-1"; // if is null then assign invalid category id
        }
        logConfiguration(context, DISABLE_PRODUCT_CATEGORY, csvIds);
        String[] ids = csvIds.split(",");
        for (String x : ids)
        {
            Integer integer = Integer.valueOf(x.trim());
            // A null category id is compared as -9999, so it matches only if -9999 is listed.
            Integer productCategoryId = product.getCategoryId() != null ? product.getCategoryId() : Integer.valueOf(-9999);
            if (productCategoryId.equals(integer))
            {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * The distance getter runs first and reports under the same key. So in a fresh set, the
     * distance number is what gets logged for this key, and the boolean reported below is skipped
     * as "Already logged".
     */
    public static boolean isSpecialProductStoreSearchEnabled(Context context)
    {
        boolean specialProductStoreFilterEnabled = false;
        if (getSpecialProductStoreDistance(context) > 0)
        {
            specialProductStoreFilterEnabled = true;
        }
        logConfiguration(context, SPECIAL_PRODUCT_STORE_DISTANCE, Boolean.toString(specialProductStoreFilterEnabled));
        return specialProductStoreFilterEnabled;
    }

    public static double getSpecialProductStoreDistance(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Any value above 0 switches on isSpecialProductStoreSearchEnabled.
        double spprodStoreDistance = firebaseRemoteConfig.getDouble(SPECIAL_PRODUCT_STORE_DISTANCE);
        logConfiguration(context, SPECIAL_PRODUCT_STORE_DISTANCE, String.valueOf(spprodStoreDistance));
        return spprodStoreDistance;
    }

    public static boolean isMoreStoreOptionEnabled(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean enableMoreStoreOption = firebaseRemoteConfig.getBoolean(ENABLE_MORE_STORE_OPTION);
        logConfiguration(context, ENABLE_MORE_STORE_OPTION, Boolean.toString(enableMoreStoreOption));
        return enableMoreStoreOption;
    }

    public static boolean isNewUploaderEnabled(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String s = firebaseRemoteConfig.getString(PRESIGNED_URL_UPLOAD_ENABLED);
        // Boolean.valueOf is true only for "true" in any letter case. Anything else, including "1"
        // or "", gives false.
        boolean isEnabled = Boolean.valueOf(s);
        logConfiguration(context, PRESIGNED_URL_UPLOAD_ENABLED, String.valueOf(isEnabled));
        return isEnabled;
    }

    public static String getPreviewDialogBackgroundColorString(Context context)
    {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The color string is returned without any format check.
        String colorString = firebaseRemoteConfig.getString(PREVIEW_DIALOG_BACKGROUND);
        logConfiguration(context, PREVIEW_DIALOG_BACKGROUND, colorString);
        return colorString;
    }

    /**
     * Builds the item name as key_value, then turns every '-', ',', '.' and '#' into '_'. For
     * example, android_spprod_store_distance with 2.5 becomes android_spprod_store_distance_2_5.
     */
    private static void logConfiguration(Context context, String key, String value) {
        String itemName = key + "_" + value;
        itemName = itemName.replaceAll("[-,.#]", "_");
        // Set.add returns false for a key already present. That is what limits reporting to one
        // event per key, while the debug log line is written every time.
        if (SET_LOGGED_ITEM.add(key)) {
            PrinticularApplication p = (PrinticularApplication) context.getApplicationContext();
            p.getAnalyticsTracker().logEvent(GA_CONFIGURATION, itemName, null, null);
            Timber.d("Configuration " + itemName);
        } else {
            Timber.d("Already logged: Configuration " + itemName);
        }
    }
}
