/*
 * Creates the SDK's network services over a given CronetEngine and holds the process-wide pieces
 * they share. The lenient Jackson mapper and the list of resource classes are combined into a new
 * ResourceConverter for every createService call. One cached daemon thread pool serves every
 * service built here, both backend and AWS upload. createService also sets the first user token:
 * the one stored on the Sdk for a logged-in service, and none otherwise. The object's fields are
 * ready on first access, so no call order is needed.
 */
package com.galvaren.printicularsdk.api.service

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.jasminb.jsonapi.ResourceConverter
import com.github.jasminb.jsonapi.SerializationFeature
import com.galvaren.printicularsdk.IUserAccountSdk
import com.galvaren.printicularsdk.model.jsonapi.GiftCertificateTransaction
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.PaymentConfig
import com.galvaren.printicularsdk.model.jsonapi.ProductImage
import com.galvaren.printicularsdk.model.jsonapi.ProductTag
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationToken
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationTokenRegister
import com.galvaren.printicularsdk.model.jsonapi.V2Address
import com.galvaren.printicularsdk.model.jsonapi.V2Category
import com.galvaren.printicularsdk.model.jsonapi.V2Client
import com.galvaren.printicularsdk.model.jsonapi.V2ClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.V2ClientProduct
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegion
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionPrintService
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextColor
import com.galvaren.printicularsdk.model.jsonapi.V2ClientTemplateTextFont
import com.galvaren.printicularsdk.model.jsonapi.V2Image
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2OrderTrackingCode
import com.galvaren.printicularsdk.model.jsonapi.V2Price
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService
import com.galvaren.printicularsdk.model.jsonapi.V2Product
import com.galvaren.printicularsdk.model.jsonapi.V2ProductCategoryImage
import com.galvaren.printicularsdk.model.jsonapi.V2ProductList
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListImage
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListList
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListRow
import com.galvaren.printicularsdk.model.jsonapi.V2ProductListRowProduct
import com.galvaren.printicularsdk.model.jsonapi.V2ProductTemplateGroupType
import com.galvaren.printicularsdk.model.jsonapi.V2ProductTemplateVariant
import com.galvaren.printicularsdk.model.jsonapi.V2ShippingOption
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.V2Territory
import com.galvaren.printicularsdk.model.jsonapi.V2Version
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.galvaren.printicularsdk.model.jsonapi.content.ContentTerritory
import com.galvaren.printicularsdk.model.jsonapi.content.StandardAppNotification
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformResultRequest
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformTypeImage
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadRequest
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadResponse
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PayInStoreConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateCategory
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateImageRegion
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplatePage
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateTextRegion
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

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.chromium.net.CronetEngine

/**
 * Builds the SDK's Cronet services and holds the one Jackson mapper the SDK and the app share
 * (JSON:API attributes, stored client data, saved orders).
 */
object CronetServiceGenerator {

    /**
     * Unknown JSON keys are skipped and an unknown enum value reads as the enum's
     * @JsonEnumDefaultValue constant (e.g. UserFlowType), so newer backend answers still parse.
     */
    @get:JvmName("objectMapper")
    val objectMapper: ObjectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true)

    /**
     * The same mapper as [objectMapper], for the callers that ask for it by getter.
     */
    fun getObjectMapper(): ObjectMapper = objectMapper

    /**
     * Every JSON:API resource class (@Type) the SDK reads or writes. ImageTransformUploadRequest and
     * ImageTransformUploadResponse share the type "ImageTransformUpload"; answers are always read
     * with the requested class, so both can be registered.
     */
    private val resourceClasses = arrayOf<Class<*>>(
        V2Client::class.java, V2ClientPrintService::class.java, V2ClientProduct::class.java,
        V2ClientRegion::class.java, V2ClientRegionPrintService::class.java, V2ClientRegionProductList::class.java,
        V2ClientTemplateTextFont::class.java, V2ClientTemplateTextColor::class.java,
        V2Product::class.java, V2Price::class.java, ProductImage::class.java, ProductTag::class.java,
        V2Category::class.java, V2ProductCategoryImage::class.java, V2ProductTemplateGroupType::class.java,
        V2PrintService::class.java, V2ProductList::class.java, V2ProductListImage::class.java,
        V2ProductListList::class.java, V2ProductListRow::class.java, V2ProductListRowProduct::class.java,
        V2Store::class.java, V2Territory::class.java, V2Version::class.java,
        V2Order::class.java, V2LineItem::class.java, V2Address::class.java, V2OrderTrackingCode::class.java,
        V2ProductTemplateVariant::class.java, V2Image::class.java, Image::class.java, V2ShippingOption::class.java,
        GiftCertificateTransaction::class.java, PaymentConfig::class.java, PayInStoreConfig::class.java,
        StripeConfig::class.java, PushNotificationToken::class.java, PushNotificationTokenRegister::class.java,
        Content::class.java, ContentTerritory::class.java, StandardAppNotification::class.java,
        ProductTemplate::class.java, ProductTemplateCategory::class.java, ProductTemplateGroupTag::class.java,
        ProductTemplatePage::class.java, ProductTemplateImageRegion::class.java, ProductTemplateTextRegion::class.java,
        ImageTransformType::class.java, ImageTransformTypeImage::class.java, ImageTransformUploadRequest::class.java,
        ImageTransformUploadResponse::class.java, ImageTransformResultRequest::class.java,
        ClientUser::class.java, AccountLoginRequest::class.java, AccountRegisterRequest::class.java,
        AccountRegistrationResponse::class.java, AccountVerifyCodeRequest::class.java,
        AccountVerifyCodeResponse::class.java, AccountConfirmRequest::class.java, AccountForgotRequest::class.java,
        AccountForgotResponse::class.java, AccountResetResponse::class.java, AccountChangePasswordRequest::class.java,
        AccountDeleteRequest::class.java, AccountDeleteResponse::class.java, AccountResumeRequest::class.java,
        AccountResumeResponse::class.java
    )

    /**
     * Request callbacks, upload reads and response parsing run on these threads, never on the
     * caller's.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "PrinticularSdkNetwork").apply { isDaemon = true }
    }

    /**
     * A converter over the shared mapper that knows every resource class. Request bodies carry
     * their related resources in "included" (e.g. an order's line items with their quantities).
     */
    private fun createResourceConverter(): ResourceConverter =
        ResourceConverter(objectMapper, *resourceClasses).apply {
            // This option changes only writeDocument, which CronetPrinticularService uses for
            // request bodies; readDocument and readDocumentCollection parse answers the same way
            // with or without it. The option is set on each new converter, so every service
            // created here writes bodies alike, all over the one shared mapper.
            enableSerializationOption(SerializationFeature.INCLUDE_RELATIONSHIP_ATTRIBUTES)
        }

    /**
     * The backend service for one Sdk: its base URL, client key and device id are read from the
     * Sdk on every call. A service created with loggedIn starts with the user token the Sdk holds;
     * updateAuthToken changes it later.
     */
    fun createService(sdk: Sdk, cronetEngine: CronetEngine, loggedIn: Boolean): IPrinticularService {
        // The token is taken once, here. It can be non-null only when loggedIn is true and the Sdk
        // also implements IUserAccountSdk. With loggedIn false, or with an Sdk that does not
        // implement it, the service starts with no token, and AuthenticationHelper adds no
        // Authorization header until updateAuthToken supplies a non-empty one. An empty stored
        // token behaves like null, because attachHeaders skips empty tokens.
        val userToken = if (loggedIn) (sdk as? IUserAccountSdk)?.getUserAccountToken() else null
        // One AuthenticationHelper instance goes into the service, which passes it to
        // BaseCronetService for headers and keeps it for updateAuthToken, so token changes reach
        // later requests. sdk.userAgent is read here, when the service is built, whereas the base
        // URL, client key and device id are read from the Sdk on each request. The executor is the
        // shared pool, while the converter is new for each service.
        return CronetPrinticularService(
            cronetEngine,
            executor,
            sdk,
            AuthenticationHelper(sdk, userToken),
            UserAgentHelper(sdk.userAgent),
            createResourceConverter()
        )
    }

    /**
     * Only the engine and the shared executor go in: this service gets no Sdk,
     * AuthenticationHelper, UserAgentHelper or ResourceConverter, so none of the backend header or
     * JSON:API setup above is passed to it. Its work runs on the same daemon pool as the services
     * that createService builds.
     */
    fun createAwsService(cronetEngine: CronetEngine): IAwsUploadService =
        CronetAwsUploadService(cronetEngine, executor)
}
