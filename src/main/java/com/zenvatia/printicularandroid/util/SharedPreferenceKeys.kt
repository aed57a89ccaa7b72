/*
 * Defines the constant strings used as SharedPreferences file names and entry keys, so that every
 * caller reads and writes under the same names. Saved data is looked up by these exact strings, so
 * changing a value leaves entries stored under the old string unreachable. Being const vals, they
 * are inlined into each caller at compile time.
 */
package com.zenvatia.printicularandroid.util

object SharedPreferenceKeys {
    const val USER_DETAILS_KEY = "com.galvaren.photoprintsplus.userdetails"
    const val EMAIL_KEY = "EmailAddress"
    const val PHONE_KEY = "PhoneNumber"
    const val NAME_KEY = "UserName"
    const val LAST_NAME_KEY = "LastName"
    const val GENERAL_KEY = "General"
    const val CART_KEY = "Cart"
    const val ORDER = "Order"
    const val LastUsedStoreId = "StoreId"
    const val LastUsedStoreLatitude = "Latitude"
    const val LastUsedStoreLongitude = "Longitude"
    const val SELECTED_PRODUCT = "SelectedProduct"
    const val TIME_STAMP = "TimeStamp"
    const val LAST_SAVE = "LastSaveTimestamp"
    const val HAS_SELECTED_COUNTRY = "HasSelectedCountry"
    const val SELECTED_COUNTRY_KEY = "SelectedCountry"
    const val USER_COUNTRY_KEY = "Country"
    const val SELECTED_CATEGORY_ID = "SelectedCategoryId"
    const val SELECTED_AD_CATEGORY_ID = "SelectedAdCategoryId"
    const val SELECTED_CATEGORY_FLOW = "SelectedCategoryFlow"
    const val CATEGORY_SCREEN_VARIANT = "CategoryScreenVariant"
    const val AI_TRANSFORM_ATTEMPT_TIMESTAMPS = "AiTransformAttempts"
    const val LAST_PLACED_ORDER_ID = "LastPlacedOrderId"
    const val LAST_PLACED_ORDER_TIMESTAMP = "LastPlacedOrderTimeStamp"

    const val PRINT_SERVICE_SETTINGS = "PrintServiceSettings"
    const val POST_CODE = "PostCode"
    const val ADDRESS_LINE_ONE = "AddressLineOne"
    const val ADDRESS_LINE_TWO = "AddressLineTwo"
    const val STATE = "State"
    const val CITY = "City"
    const val LAST_4_DIGITS = "Last4Digits"
    const val STRIPE_CUSTOMER_ID = "StripeCustomerId"
    const val FIRST_TIME_OPEN = "FirstTimeOpen"
    const val FIRST_APP_OPEN_VERSION = "FirstAppOpenVersion"
    const val BELOW_VERSION_20 = "Below 20.0.0"

    const val IS_PICKUP_ORDER = "IsPickupOrder"
    const val IS_DELIVERY_ORDER = "IsDeliveryOrder"

    /**
     * PromoUtils uses this as the name of a private preferences file in which each used coupon
     * code is stored as both key and value.
     */
    const val PROMO_COUPON_KEY = "PromoCouponKey"
    const val SOUTH_AFRICAN_PRIVACY_DIALOG = "SouthAfricanPrivacyDialog"
    const val PHOTO_GRID_LAYOUT_VERSION = "PhotoGridLayoutVersion"
}
