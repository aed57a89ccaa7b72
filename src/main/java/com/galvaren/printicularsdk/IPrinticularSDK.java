/*
 * Declares the SDK operations an app calls for catalogue data, stores, content, fonts, orders,
 * push registration, image transforms and photo uploads. Nearly all of them are suspend functions
 * that return backend model types. getClientByCountry also has a form that runs in a given
 * CoroutineScope and reports through a PrinticularCallback, and the photo upload returns an RxJava
 * Maybe. The interface holds no state of its own, and getDeviceId is its only plain getter.
 */
package com.galvaren.printicularsdk;

import android.content.SharedPreferences;

import com.galvaren.core.models.Uploadable;
import com.galvaren.printicularsdk.api.callback.PrinticularCallback;
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback;
import com.galvaren.printicularsdk.model.jsonapi.Image;
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationToken;
import com.galvaren.printicularsdk.model.jsonapi.V2Client;
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList;
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem;
import com.galvaren.printicularsdk.model.jsonapi.V2Order;
import com.galvaren.printicularsdk.model.jsonapi.V2OrderTrackingCode;
import com.galvaren.printicularsdk.model.jsonapi.V2Payment;
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService;
import com.galvaren.printicularsdk.model.jsonapi.V2ShippingOption;
import com.galvaren.printicularsdk.model.jsonapi.V2Store;
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService;
import com.galvaren.printicularsdk.model.jsonapi.base.IVersion;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType;
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadResponse;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate;
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag;

import java.io.InputStream;
import java.util.List;

import io.reactivex.Maybe;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

/**
 * The catalogue, store, content, font, order, push and upload calls of the SDK. Declared in Java so
 * that Kotlin callers can read the device id both as {@code sdk.getDeviceId()} and as
 * {@code sdk.deviceId}; the members taking a {@link Continuation} are Kotlin suspend functions.
 */
public interface IPrinticularSDK {

    /**
     * The id of this installation, kept in the stored client data.
     */
    String getDeviceId();

    /**
     * Like every member here that takes a Continuation, the Object return is either the finished
     * result or the coroutine suspension marker; Kotlin code calls it as a suspend function that
     * returns the list of transform types.
     */
    Object getImageTransformTypes(Continuation<? super List<ImageTransformType>> continuation);

    /**
     * Filters arrive as already-formatted strings, and paging arrives as a page size plus a start
     * offset; for example, 20 per page from offset 40 asks for items 41 to 60. getPagedTemplates
     * takes a whole URL instead of these parameters.
     */
    Object getTemplates(String groupTypeFilter, String category, String templateType, String ratioFilter,
            String ratioToleranceFilter, String tagListFilter, String variantFilter, String printServiceIds,
            int templatesPerPage, int offset, Continuation<? super PagedProductTemplateResponse> continuation);

    Object getClientRegions(Continuation<? super V2Client> continuation);

    /**
     * The two getV2Stores overloads differ only in taking a list of print services or a single
     * one. Both search around a latitude and longitude, and both take retailer codes as one string
     * but product codes as a list.
     */
    Object getV2Stores(double latitude, double longitude, List<IPrintService> printServices, String retailerCodes,
            List<String> productCodes, Continuation<? super List<V2Store>> continuation);

    Object getV2Stores(double latitude, double longitude, IPrintService printService, String retailerCodes,
            List<String> productCodes, Continuation<? super List<V2Store>> continuation);

    Object getPagedTemplates(String url, Continuation<? super PagedProductTemplateResponse> continuation);

    Object getProductLists(String countryCode, Continuation<? super List<V2ClientRegionProductList>> continuation);

    Object getProductTemplatesByIds(List<String> productTemplatesIds,
            Continuation<? super List<ProductTemplate>> continuation);

    Object getProductTemplateGroupTags(String tags, String templateType, String groupType,
            Continuation<? super List<ProductTemplateGroupTag>> continuation);

    Object getClientByCountry(String slug, String countryCode, String productTags,
            Continuation<? super V2Client> continuation);

    /**
     * This is the callback form of the suspend getClientByCountry above, given a CoroutineScope to
     * run in; by the PrinticularCallback contract it ends in exactly one of onSuccess or
     * onFailure.
     */
    void getClientByCountry(String slug, String countryCode, String productTags, CoroutineScope scope,
            PrinticularCallback<V2Client> callback);

    Object getVersionBlacklist(Continuation<? super IVersion> continuation);

    Object downloadFont(String fontUrl, Continuation<? super InputStream> continuation);

    /**
     * Takes the customer, address, store, line items and shipping choice as separate values but no
     * V2Payment; postV2Order takes the same kind of values plus a payment and an isDryRun flag.
     */
    Object createV2Order(String firstName, String lastName, String phoneNumber, String emailAddress,
            String addressLineOne, String addressLineTwo, String city, String state, String countryCode,
            String postalCode, String clientName, String clientVersion, String currencyCode,
            V2PrintService printService, String timezone, V2Store store, String nonce, List<V2LineItem> lineItems,
            List<V2OrderTrackingCode> orderTrackingCodes, V2ShippingOption shippingOption, String couponCode,
            String referralPartner, String referralCode, boolean isServiceFeeEnabled,
            Continuation<? super V2Order> continuation);

    Object registerPushNotification(String fcmToken, Continuation<? super PushNotificationToken> continuation);

    /**
     * This is the only RxJava member: the Maybe emits the uploaded Image list, completes without a
     * value, or fails. photoList holds Uploadable items, which are local files or remote
     * locations, and the caller supplies the SharedPreferences.
     */
    Maybe<List<Image>> beginPhotoUploadProcess(SharedPreferences sharedPreferences, List<Uploadable> photoList,
            PrinticularUploadCallback<List<Image>> progressCallback);

    Object getContent(String id, Continuation<? super Content> continuation);

    Object getContents(String contentType, Continuation<? super List<Content>> continuation);

    Object postV2Order(boolean isDryRun, String firstName, String lastName, String phoneNumber, String emailAddress,
            String addressLineOne, String addressLineTwo, String city, String state, String countryCode,
            String postalCode, String clientName, String clientVersion, String currencyCode,
            V2PrintService printService, String timezone, V2Store store, String nonce, V2Payment payment,
            List<V2LineItem> lineItems, List<V2OrderTrackingCode> orderTrackingCodes, String coupon,
            String referralPartner, String referralCode, boolean isServiceFeeEnabled,
            Continuation<? super V2Order> continuation);

    /**
     * pollImageTransformStatus and postImageTransformRequest both resolve to
     * ImageTransformUploadResponse; the poll form is keyed by a poll id together with the image
     * URL.
     */
    Object pollImageTransformStatus(String pollId, String imageUrl,
            Continuation<? super ImageTransformUploadResponse> continuation);

    Object postImageTransformRequest(String url, ImageTransformType imageTransformType,
            Continuation<? super ImageTransformUploadResponse> continuation);
}
