package com.galvaren.printicularsdk.api.service

import com.github.jasminb.jsonapi.JSONAPIDocument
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

/**
 * The backend calls the SDK makes. Paths are relative to the SDK base URL (Sdk.getBaseUrl, e.g.
 * `https://api.printicular.com/api/`); bodies are JSON:API (`application/vnd.api+json`). A query
 * parameter whose value is null is left out. `serviceFee` is the SERVICE_FEE value, sent as
 * `serviceFee=<value>` when non-null.
 *
 * | member | method | path | query / body |
 * |---|---|---|---|
 * | getClientByCountry | GET | 2.0/client | `serviceFee`, `slug`, `country`, `productTags` |
 * | getClientWithRegions | GET | 2.0/client | — (all regions) |
 * | getProductLists | GET | 2.0/product-lists | `country` |
 * | getTemplates (filters) | GET | 2.0/product-templates | `filter[groupType]`, `filter[category]`, `filter[templateType]`, `filter[ratio]`, `filter[ratioTolerance]`, `filter[tags]`, `filter[variant]`, `filter[printServiceIds]`, `page[limit]`, `page[offset]`; top-level `links.next`/`links.prev` |
 * | getTemplates (url) | GET | the absolute URL given | — |
 * | getTemplatesByIds | GET | 2.0/product-templates | `filter[id]` = comma list |
 * | getTemplateTags | GET | 2.0/product-template-group-tags | `filter[tags]`, `filter[templateType]`, `filter[groupType]` |
 * | getV2Stores | GET | 2.0/stores | `filter[location]` = "lat,lng", `filter[printService]`, `filter[retailerCodes]`, `filter[productCodes]` |
 * | getVersionBlacklist | GET | 2.0/version | — |
 * | getContent | GET | 2.0/contents/{id} | — |
 * | getContents | GET | 2.0/contents | `filter[contentType]` |
 * | downloadFont | GET | the absolute font URL | — (raw bytes) |
 * | getImageTransformTypes | GET | 2.0/image-transform-types | — |
 * | postImageTransform | POST | 2.0/image-transforms | ImageTransformUpload |
 * | getImageTransformResult | POST | 2.0/image-transforms/status | ImageTransformUploadResult |
 * | registerPushNotification | POST | 2.0/push-notification-tokens | PushNotificationTokenRegister |
 * | createOrder | POST | 2.0/orders | `serviceFee`; Order |
 * | postDryRun | POST | 2.0/orders/dry-run | `serviceFee`; Order |
 * | postOrder | POST | 2.0/orders | Order |
 * | getOrder | GET | 2.0/orders/{id} | — |
 * | getAccount | GET | 2.0/account | — (user token) |
 * | postAccount | PATCH | 2.0/account | ClientUser |
 * | login | POST | 2.0/account/login | AccountLogin |
 * | register | POST | 2.0/account/register | AccountRegister |
 * | verifyCode | POST | 2.0/account/verify-code | AccountVerifyCode |
 * | confirmAccount | POST | 2.0/account/confirm | AccountConfirm |
 * | forgotPassword | POST | 2.0/account/forgot-password | AccountForgot |
 * | resetPassword | POST | 2.0/account/reset-password | AccountReset |
 * | changePassword | POST | 2.0/account/change-password | AccountChangePassword (user token) |
 * | deleteAccount | POST | 2.0/account/anonymize | AnonymizeRequest (user token) |
 * | resumeAccount | POST | 2.0/account/resume | AccountResume |
 *
 * Every request carries `User-Agent: <appName>/<appVersion>`, `Accept-Language`, `X-Client-Key`,
 * `X-Device-Id`, and `Authorization: Bearer <user token>` while a user token is set
 * (see updateAuthToken).
 */
interface IPrinticularService {
    suspend fun getClientByCountry(serviceFee: String?, slug: String?, countryCode: String?, productTags: String?): CronetResponse<JSONAPIDocument<V2Client>>

    suspend fun getClientWithRegions(): CronetResponse<JSONAPIDocument<V2Client>>

    suspend fun getProductLists(countryCode: String?): CronetResponse<JSONAPIDocument<List<V2ClientRegionProductList>>>

    suspend fun getTemplates(groupType: String?, category: String?, templateType: String?, ratio: String?, ratioTolerance: String?, tagList: String?, variant: String?, printServiceIds: String?, perPage: Int, offset: Int): CronetResponse<JSONAPIDocument<List<ProductTemplate>>>

    suspend fun getTemplates(url: String): CronetResponse<JSONAPIDocument<List<ProductTemplate>>>

    suspend fun getTemplatesByIds(ids: String): CronetResponse<JSONAPIDocument<List<ProductTemplate>>>

    suspend fun getTemplateTags(tags: String?, templateType: String?, groupType: String?): CronetResponse<JSONAPIDocument<List<ProductTemplateGroupTag>>>

    suspend fun getV2Stores(location: String, printServiceId: String?, retailerCodes: String?, productCodes: String?): CronetResponse<JSONAPIDocument<List<V2Store>>>

    suspend fun getVersionBlacklist(): CronetResponse<JSONAPIDocument<V2Version>>

    suspend fun getContent(id: String?): CronetResponse<JSONAPIDocument<Content>>

    suspend fun getContents(contentType: String?): CronetResponse<JSONAPIDocument<List<Content>>>

    suspend fun downloadFont(fontUrl: String): CronetResponse<ByteArray>

    suspend fun getImageTransformTypes(): CronetResponse<JSONAPIDocument<List<ImageTransformType>>>

    suspend fun postImageTransform(request: ImageTransformUploadRequest): CronetResponse<JSONAPIDocument<ImageTransformUploadResponse>>

    suspend fun getImageTransformResult(request: ImageTransformResultRequest): CronetResponse<JSONAPIDocument<ImageTransformUploadResponse>>

    suspend fun registerPushNotification(token: PushNotificationTokenRegister): CronetResponse<JSONAPIDocument<PushNotificationToken>>

    suspend fun createOrder(serviceFee: String?, order: V2Order): CronetResponse<JSONAPIDocument<V2Order>>

    suspend fun postDryRun(serviceFee: String?, order: V2Order): CronetResponse<JSONAPIDocument<V2Order>>

    suspend fun postOrder(order: V2Order): CronetResponse<JSONAPIDocument<V2Order>>

    suspend fun getOrder(id: String): CronetResponse<JSONAPIDocument<V2Order>>

    suspend fun getAccount(): CronetResponse<JSONAPIDocument<ClientUser>>

    suspend fun postAccount(user: ClientUser): CronetResponse<JSONAPIDocument<ClientUser>>

    suspend fun login(request: AccountLoginRequest): CronetResponse<JSONAPIDocument<ClientUser>>

    suspend fun register(request: AccountRegisterRequest): CronetResponse<JSONAPIDocument<AccountRegistrationResponse>>

    suspend fun verifyCode(request: AccountVerifyCodeRequest): CronetResponse<JSONAPIDocument<AccountVerifyCodeResponse>>

    suspend fun confirmAccount(request: AccountConfirmRequest): CronetResponse<JSONAPIDocument<ClientUser>>

    suspend fun forgotPassword(request: AccountForgotRequest): CronetResponse<JSONAPIDocument<AccountForgotResponse>>

    suspend fun resetPassword(request: AccountResetResponse): CronetResponse<JSONAPIDocument<ClientUser>>

    suspend fun changePassword(request: AccountChangePasswordRequest): CronetResponse<JSONAPIDocument<ClientUser>>

    suspend fun deleteAccount(request: AccountDeleteRequest): CronetResponse<JSONAPIDocument<AccountDeleteResponse>>

    suspend fun resumeAccount(request: AccountResumeRequest): CronetResponse<JSONAPIDocument<AccountResumeResponse>>

    /**
     * Sets the user token sent as `Authorization: Bearer <token>` on later calls; null or empty
     * stops sending it.
     */
    fun updateAuthToken(token: String?)
}
