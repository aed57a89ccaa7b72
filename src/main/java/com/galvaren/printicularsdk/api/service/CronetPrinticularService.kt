/*
 * The backend calls of IPrinticularService over Cronet. Each call composes its path (relative to the
 * Sdk's base URL, read on every call) and its query, writes a request body as a JSON:API document,
 * and reads the answer as a JSON:API document of the expected class through the shared
 * ResourceConverter. A failed parse leaves the body null; the status and raw bytes always come back.
 */
package com.galvaren.printicularsdk.api.service

import com.github.jasminb.jsonapi.JSONAPIDocument
import com.github.jasminb.jsonapi.ResourceConverter
import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationToken
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationTokenRegister
import com.galvaren.printicularsdk.model.jsonapi.V2Client
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.V2Version
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformResultRequest
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadRequest
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadResponse
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountChangePasswordRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountConfirmRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountDeleteRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountForgotRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountLoginRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountRegisterRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountResumeRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.request.AccountVerifyCodeRequest
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountDeleteResponse
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountForgotResponse
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountRegistrationResponse
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountResetResponse
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountResumeResponse
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.AccountVerifyCodeResponse
import com.galvaren.printicularsdk.model.jsonapi.useraccounts.response.ClientUser
import com.galvaren.printicularsdk.sdk.Sdk

import java.util.concurrent.Executor

import org.chromium.net.CronetEngine

/**
 * The constructor keeps authHelper for itself and also passes it to BaseCronetService, so
 * updateAuthToken changes the same helper that writes the headers. The engine, executor and
 * user-agent helper go only to the base class. Every request takes its base URL from sdk at call
 * time, so a changed base URL applies from the next call.
 */
class CronetPrinticularService(
    cronetEngine: CronetEngine,
    executor: Executor,
    private val sdk: Sdk,
    private val authHelper: AuthenticationHelper,
    userAgentHelper: UserAgentHelper,
    private val converter: ResourceConverter
) : BaseCronetService(cronetEngine, executor, authHelper, userAgentHelper), IPrinticularService {

    //region - Helpers
    /**
     * Keeps only the parameters that have a value, in the given order.
     */
    private fun queries(vararg pairs: Pair<String, String?>): Map<String, String> =
        pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    /**
     * Runs one JSON:API request and narrows its type. A non-null body is wrapped in a
     * JSONAPIDocument and written by the converter, a null body makes serialize return null, and
     * the answer bytes are read as a single resource of the given class. GET callers write
     * call<Any, X> because, without a body argument, Req cannot be inferred.
     */
    private suspend fun <Req, T : Any> call(method: String, path: String, type: Class<T>, body: Req? = null, queries: Map<String, String> = emptyMap()): CronetResponse<JSONAPIDocument<T>> =
        typed(executeCall(
            baseUrl = sdk.getBaseUrl(),
            path = path,
            method = method,
            requestBody = body,
            queries = queries,
            serialize = { it?.let { value -> converter.writeDocument(JSONAPIDocument(value)) } },
            deserialize = { bytes -> converter.readDocument(bytes, type) }
        ))

    /**
     * Same as call, but for GET endpoints that answer with an array: the bytes go through
     * readDocumentCollection, so the body is a JSONAPIDocument holding a List. Req is fixed to Any
     * because no request body is passed.
     */
    private suspend fun <T : Any> callList(path: String, type: Class<T>, queries: Map<String, String> = emptyMap()): CronetResponse<JSONAPIDocument<List<T>>> =
        typed(executeCall<Any, JSONAPIDocument<List<T>>>(
            baseUrl = sdk.getBaseUrl(),
            path = path,
            method = "GET",
            queries = queries,
            deserialize = { bytes -> converter.readDocumentCollection(bytes, type) }
        ))

    /**
     * Copies every field unchanged; only the static type goes from T? to T. CronetResponse.body is
     * nullable anyway, so an answer whose bytes fail to parse still gives a null body here.
     */
    private fun <T> typed(response: CronetResponse<T?>): CronetResponse<T> =
        CronetResponse(response.statusCode, response.statusMessage, response.headers, response.rawBody, response.body)
    //endregion

    //region - Catalogue
    override suspend fun getClientByCountry(serviceFee: String?, slug: String?, countryCode: String?, productTags: String?) =
        call<Any, V2Client>("GET", "2.0/client", V2Client::class.java,
            queries = queries("serviceFee" to serviceFee, "slug" to slug, "country" to countryCode, "productTags" to productTags))

    /**
     * Uses the same path as getClientByCountry but sends no query at all, so none of serviceFee,
     * slug, country or productTags reaches the backend.
     */
    override suspend fun getClientWithRegions() =
        call<Any, V2Client>("GET", "2.0/client", V2Client::class.java)

    /**
     * A null countryCode drops the country query, which leaves a bare request for the product
     * lists.
     */
    override suspend fun getProductLists(countryCode: String?) =
        callList("2.0/product-lists", V2ClientRegionProductList::class.java, queries("country" to countryCode))

    /**
     * queries leaves out each null filter, but page[limit] and page[offset] are always sent. For
     * example, perPage 20 and offset 40 with only templateType set gives filter[templateType],
     * page[limit]=20 and page[offset]=40, in that order.
     */
    override suspend fun getTemplates(groupType: String?, category: String?, templateType: String?, ratio: String?, ratioTolerance: String?, tagList: String?, variant: String?, printServiceIds: String?, perPage: Int, offset: Int) =
        callList("2.0/product-templates", ProductTemplate::class.java, queries(
            "filter[groupType]" to groupType,
            "filter[category]" to category,
            "filter[templateType]" to templateType,
            "filter[ratio]" to ratio,
            "filter[ratioTolerance]" to ratioTolerance,
            "filter[tags]" to tagList,
            "filter[variant]" to variant,
            "filter[printServiceIds]" to printServiceIds,
            "page[limit]" to perPage.toString(),
            "page[offset]" to offset.toString()
        ))

    /**
     * The whole url is used as the path and no queries are added, so any filters and paging must
     * already be in it.
     */
    override suspend fun getTemplates(url: String) =
        callList(url, ProductTemplate::class.java)

    /**
     * Uses the same endpoint as the filtered getTemplates, but with only filter[id], passed
     * through as one string, and no page parameters.
     */
    override suspend fun getTemplatesByIds(ids: String) =
        callList("2.0/product-templates", ProductTemplate::class.java, queries("filter[id]" to ids))

    override suspend fun getTemplateTags(tags: String?, templateType: String?, groupType: String?) =
        callList("2.0/product-template-group-tags", ProductTemplateGroupTag::class.java,
            queries("filter[tags]" to tags, "filter[templateType]" to templateType, "filter[groupType]" to groupType))

    /**
     * location is non-null, so filter[location] is always sent; the print service, retailer and
     * product filters drop out when they are null.
     */
    override suspend fun getV2Stores(location: String, printServiceId: String?, retailerCodes: String?, productCodes: String?) =
        callList("2.0/stores", V2Store::class.java, queries(
            "filter[location]" to location,
            "filter[printService]" to printServiceId,
            "filter[retailerCodes]" to retailerCodes,
            "filter[productCodes]" to productCodes
        ))

    override suspend fun getVersionBlacklist() =
        call<Any, V2Version>("GET", "2.0/version", V2Version::class.java)

    /**
     * The id becomes the last path segment, and the answer is read as one Content, whereas
     * getContents reads a list filtered by content type.
     */
    override suspend fun getContent(id: String?) =
        call<Any, Content>("GET", "2.0/contents/$id", Content::class.java)

    override suspend fun getContents(contentType: String?) =
        callList("2.0/contents", Content::class.java, queries("filter[contentType]" to contentType))

    /**
     * The identity deserializer keeps the bytes as they arrive, so body holds the same bytes as
     * rawBody and no JSON:API parsing happens. The font URL is passed as the path, combined with
     * the base URL.
     */
    override suspend fun downloadFont(fontUrl: String): CronetResponse<ByteArray> =
        typed(executeCall<Any, ByteArray>(baseUrl = sdk.getBaseUrl(), path = fontUrl, method = "GET", deserialize = { it }))

    override suspend fun getImageTransformTypes() =
        callList("2.0/image-transform-types", ImageTransformType::class.java)

    /**
     * Req is inferred from request here. The answer is read as ImageTransformUploadResponse, the
     * class that shares its JSON:API type with the request class.
     */
    override suspend fun postImageTransform(request: ImageTransformUploadRequest) =
        call("POST", "2.0/image-transforms", ImageTransformUploadResponse::class.java, request)

    /**
     * This is a POST rather than a GET, and it answers with the same ImageTransformUploadResponse
     * class as postImageTransform, so both results can be handled alike.
     */
    override suspend fun getImageTransformResult(request: ImageTransformResultRequest) =
        call("POST", "2.0/image-transforms/status", ImageTransformUploadResponse::class.java, request)

    /**
     * Sends a PushNotificationTokenRegister and reads back a PushNotificationToken, which are two
     * different resource classes.
     */
    override suspend fun registerPushNotification(token: PushNotificationTokenRegister) =
        call("POST", "2.0/push-notification-tokens", PushNotificationToken::class.java, token)
    //endregion

    //region - Orders
    override suspend fun createOrder(serviceFee: String?, order: V2Order) =
        call("POST", "2.0/orders", V2Order::class.java, order, queries("serviceFee" to serviceFee))

    /**
     * Sends the same body and the same optional serviceFee query as createOrder, but to the
     * dry-run path.
     */
    override suspend fun postDryRun(serviceFee: String?, order: V2Order) =
        call("POST", "2.0/orders/dry-run", V2Order::class.java, order, queries("serviceFee" to serviceFee))

    /**
     * Uses the same path as createOrder but never adds a serviceFee query.
     */
    override suspend fun postOrder(order: V2Order) =
        call("POST", "2.0/orders", V2Order::class.java, order)

    override suspend fun getOrder(id: String) =
        call<Any, V2Order>("GET", "2.0/orders/$id", V2Order::class.java)
    //endregion

    //region - Account
    override suspend fun getAccount() =
        call<Any, ClientUser>("GET", "2.0/account", ClientUser::class.java)

    /**
     * Sent as PATCH, not POST; the edited ClientUser goes out and a ClientUser is read back.
     */
    override suspend fun postAccount(user: ClientUser) =
        call("PATCH", "2.0/account", ClientUser::class.java, user)

    override suspend fun login(request: AccountLoginRequest) =
        call("POST", "2.0/account/login", ClientUser::class.java, request)

    override suspend fun register(request: AccountRegisterRequest) =
        call("POST", "2.0/account/register", AccountRegistrationResponse::class.java, request)

    override suspend fun verifyCode(request: AccountVerifyCodeRequest) =
        call("POST", "2.0/account/verify-code", AccountVerifyCodeResponse::class.java, request)

    override suspend fun confirmAccount(request: AccountConfirmRequest) =
        call("POST", "2.0/account/confirm", ClientUser::class.java, request)

    override suspend fun forgotPassword(request: AccountForgotRequest) =
        call("POST", "2.0/account/forgot-password", AccountForgotResponse::class.java, request)

    override suspend fun resetPassword(request: AccountResetResponse) =
        call("POST", "2.0/account/reset-password", ClientUser::class.java, request)

    override suspend fun changePassword(request: AccountChangePasswordRequest) =
        call("POST", "2.0/account/change-password", ClientUser::class.java, request)

    override suspend fun deleteAccount(request: AccountDeleteRequest) =
        call("POST", "2.0/account/anonymize", AccountDeleteResponse::class.java, request)

    override suspend fun resumeAccount(request: AccountResumeRequest) =
        call("POST", "2.0/account/resume", AccountResumeResponse::class.java, request)

    override fun updateAuthToken(token: String?) {
        // The field is volatile and attachHeaders reads it once per request, so the next request
        // built on any executor thread uses the new value. A null or empty token drops the
        // Authorization header from then on, and headers already attached stay as they were.
        authHelper.userToken = token
    }
    //endregion
}
