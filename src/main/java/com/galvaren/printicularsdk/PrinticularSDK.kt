/*
 * Exposes the Printicular HTTP API to an app as one shared object that turns each call into a
 * request on an IPrinticularService and returns the parsed JSON:API data. Public suspend methods
 * follow one pattern: call the service, turn a non-successful response into an SDK error, and log
 * any exception with Timber before rethrowing it wrapped by PrinticularErrorUtils.createSdkError.
 * All methods share the lateinit service, the lazily read client data and the device id that
 * setDeviceId persists in SharedPreferences. Instances should come from shared(), because
 * restoreInstance calls generateService; a directly constructed object has no service, and any
 * call on it fails. Client responses get products attached to their print services, and store
 * lists get distances and are sorted nearest first.
 */
package com.galvaren.printicularsdk

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.jasminb.jsonapi.JSONAPIDocument
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.api.service.IPrinticularService
import com.galvaren.printicularsdk.api.utils.GeneralUtils
import com.galvaren.printicularsdk.api.utils.PrinticularErrorUtils
import com.galvaren.printicularsdk.extensions.createSdkError
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationToken
import com.galvaren.printicularsdk.model.jsonapi.PushNotificationTokenRegister
import com.galvaren.printicularsdk.model.jsonapi.V2Client
import com.galvaren.printicularsdk.model.jsonapi.V2ClientRegionProductList
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2OrderTrackingCode
import com.galvaren.printicularsdk.model.jsonapi.V2Payment
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService
import com.galvaren.printicularsdk.model.jsonapi.V2ShippingOption
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IVersion
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformResultRequest
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadRequest
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadResponse
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.PagedProductTemplateResponse
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplate
import com.galvaren.printicularsdk.model.jsonapi.producttemplates.ProductTemplateGroupTag
import com.galvaren.printicularsdk.sdk.Sdk
import com.galvaren.printicularsdk.sharedpreference.HttpClientData
import com.galvaren.printicularsdk.sharedpreference.SharedPreferencesInteractor
import com.galvaren.printicularsdk.utils.JsonApiUtils
import com.galvaren.printicularsdk.utils.Md5Utils
import io.reactivex.Maybe
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The SharedPreferences passed in supplies the stored client data and is also the lock that
 * setDeviceId synchronizes on.
 */
class PrinticularSDK(private val sharedPreferences: SharedPreferences): Sdk(), IPrinticularSDK {

    /**
     * Page size used by getTemplates when the caller passes zero or a negative count; for example,
     * templatesPerPage = 0 or -5 requests 10000 templates.
     */
    private val DEFAULT_PRODUCT_TEMPLATE_GET_COUNT = 10000

    //region Data Members
    internal lateinit var service: IPrinticularService
    /**
     * Read from SharedPreferences once, on the first access of the client key, device id or base
     * URL; later changes to the stored data are not seen, except the device id that setDeviceId
     * writes into this cached object.
     */
    private val clientData: HttpClientData by lazy { SharedPreferencesInteractor().readClientData(sharedPreferences) }

    /**
     * Holds one print service's store query outcome as a value. A failing async child inside
     * coroutineScope would otherwise cancel its sibling queries, so getV2Stores catches each error
     * and returns it here.
     */
    internal sealed class StoreSearchResult {
        data class Success(val stores: List<V2Store>) : StoreSearchResult()
        data class Failure(val error: Throwable) : StoreSearchResult()
    }

    //endregion

    //region - Sdk Variables
    override fun getClientKey(): String
        = clientData.clientKey

    /**
     * This getter runs setDeviceId on every read. When no stored id exists, the id is written into
     * the lazily cached clientData and the stored client data, so later reads, other SDK objects and
     * later runs return the same id.
     */
    override fun getDeviceId(): String
        = setDeviceId(clientData)

    /**
     * Builds the URL from the staging, temporary staging and cache flags stored with the client
     * data, using the inherited three-argument overload.
     */
    override fun getBaseUrl(): String
        = getBaseUrl(clientData.staging, clientData.stagingTemp, clientData.cacheAPI)

    //endregion

    //region  - Public methods
    override suspend fun getImageTransformTypes(): List<ImageTransformType> {
        // A non-successful response is thrown inside the try, so the catch logs it and passes it
        // through PrinticularErrorUtils.createSdkError too; every network method below repeats
        // this pattern.
        return try {
            val response = service.getImageTransformTypes()

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            // A missing body or empty document yields an empty list rather than null.
            response.body?.get() ?: emptyList()
        }
        catch(e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getTemplates(groupTypeFilter: String?, category: String?, templateType: String?, ratioFilter: String?, ratioToleranceFilter: String?, tagListFilter: String?, variantFilter: String?, printServiceIds: String?, templatesPerPage: Int, offset: Int): PagedProductTemplateResponse {
        // For example, templatesPerPage = 25 is sent as 25, and 0 becomes
        // DEFAULT_PRODUCT_TEMPLATE_GET_COUNT.
        val actualTemplatesPerPage = if (templatesPerPage <= 0) DEFAULT_PRODUCT_TEMPLATE_GET_COUNT else templatesPerPage
        return try {
            val response = service.getTemplates(groupTypeFilter, category, templateType, ratioFilter, ratioToleranceFilter, tagListFilter, variantFilter, printServiceIds, actualTemplatesPerPage, offset)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }
            // The template list and the paging links are copied into a fresh response object;
            // getPagedTemplates can later follow those links.
            val productTemplateResponse = PagedProductTemplateResponse()

            productTemplateResponse.productTemplateList = response.body?.get() ?: emptyList()

            // Jackson turns the links into a JsonNode tree for JsonApiUtils.getLinks to parse;
            // without links the response keeps its default links value.
            val links = response.body?.links
            if (links != null) {
                val jsonNode = ObjectMapper().valueToTree<JsonNode>(links)
                productTemplateResponse.links = JsonApiUtils.getLinks(jsonNode)
            }

            productTemplateResponse
        }
        catch(e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getClientRegions(): V2Client? {
        return try {
            val response = service.getClientWithRegions()

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            // Fills in each default-region print service's products before returning, so the
            // caller gets a V2Client with print services already linked to their products.
            this.assignV2ProductsToPrintServices(response)

            response.body?.get()
        }
        catch(e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getV2Stores(latitude: Double, longitude: Double, printServices: List<IPrintService>?, retailerCodes: String?, productCodes: List<String>): List<V2Store> {
        // Product codes become one comma-separated string, such as ["A","B"] to "A,B"; an empty
        // list sends null instead of an empty string.
        val productCodesString = if(productCodes.isNotEmpty()) productCodes.joinToString(",") else null

        return coroutineScope {
            // Query every print service in parallel and merge the stores found
            val results = printServices.orEmpty().map { printService ->
                async {
                    try {
                        // The location is sent as one "latitude,longitude" string, such as 51.5
                        // and -0.12 becoming "51.5,-0.12", with one request per print service id.
                        val response = service.getV2Stores("$latitude,$longitude", printService.id, retailerCodes, productCodesString)

                        if (!response.isSuccessful) {
                            throw response.createSdkError()
                        }

                        StoreSearchResult.Success(response.body?.get() ?: emptyList())
                    }
                    catch(e: Exception) {
                        Timber.e(e)
                        StoreSearchResult.Failure(e)
                    }
                }
            }.awaitAll()

            // Stores from all successful queries are merged in the order of printServices;
            // duplicates across services are kept.
            val stores: MutableList<V2Store> = results.filterIsInstance<StoreSearchResult.Success>().flatMap { it.stores }.toMutableList()

            // A failure is raised only when no store was found at all; if some services return
            // stores, the other errors are just logged. A null or empty printServices produces no
            // queries and returns an empty list without an error.
            if (stores.isEmpty()) {
                val failure = results.filterIsInstance<StoreSearchResult.Failure>().firstOrNull()
                if (failure != null) {
                    throw PrinticularErrorUtils.createSdkError(failure.error)
                }
            }

            // Sorts the merged list in place, so stores from different print services are
            // interleaved by distance.
            setStoresDistancesAndSort(latitude, longitude, stores)

            stores
        }
    }

    override suspend fun getV2Stores(latitude: Double, longitude: Double, printService: IPrintService?, retailerCodes: String?, productCodes: List<String>?): List<V2Store> {
        // A null or empty productCodes sends null; a null printService sends a null id.
        val productCodesString = if (productCodes.isNotNullOrEmpty()) productCodes?.joinToString(",") else null

        return try {
            val response = service.getV2Stores("$latitude,$longitude", printService?.id, retailerCodes, productCodesString)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            // Copied into a mutable list because setStoresDistancesAndSort writes distances and
            // sorts in place.
            val stores: MutableList<V2Store> = response.body?.get()?.toMutableList() ?: mutableListOf()

            this.setStoresDistancesAndSort(latitude, longitude, stores)

            stores
        }
        catch(e: Exception){
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getPagedTemplates(url: String?): PagedProductTemplateResponse?{
        // A null or empty url is rejected before any request. This throw is outside the try, so it
        // is not logged.
        if (url == null || url.isEmpty()) {
            throw PrinticularErrorUtils.createSdkError(java.lang.IllegalArgumentException("Url cannot be empty"))
        }
        try {
            val response = this.service.getTemplates(url)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            val productTemplateResponse = PagedProductTemplateResponse()
            productTemplateResponse.productTemplateList = response.body?.get() ?: emptyList()
            val links = response.body?.links
            if (links != null){
                val jsonNode = ObjectMapper().valueToTree<JsonNode>(links)
                productTemplateResponse.links = JsonApiUtils.getLinks(jsonNode)
            }

            return productTemplateResponse
        } catch (e: Exception) {
            Timber.e(e)
            // The wrapped error is thrown from inside a switch to the main dispatcher and reaches
            // the caller once that switch ends.
            withContext(Dispatchers.Main){
                throw PrinticularErrorUtils.createSdkError(e)
            }
        }
    }

    override suspend fun getProductLists(countryCode: String?): List<V2ClientRegionProductList>? {
        // Rejected before the request and outside the try, so not logged; for example, "US" and
        // "USA" pass, while null, "" and "U" fail.
        if (isNotValidCountryCode(countryCode)) {
            throw PrinticularErrorUtils.createSdkError(java.lang.IllegalArgumentException("Invalid country code"))
        }

        return try {
            val response = service.getProductLists(countryCode)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch (e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getProductTemplatesByIds(productTemplatesIds: List<String>): List<ProductTemplate>? {
        // An empty id list returns at once without a network call.
        if (productTemplatesIds.isEmpty()) {
            return emptyList()
        }

        // Ids are joined with commas, such as ["a","b"] giving "a,b".
        val idsString = java.lang.String.join(",", productTemplatesIds)
        return try {
            val response = this.service.getTemplatesByIds(idsString)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        } catch (e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getProductTemplateGroupTags(tags: String?, templateType: String?, groupType: String?): List<ProductTemplateGroupTag>? {
        return try {
            val response = this.service.getTemplateTags(tags, templateType, groupType)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch (e: java.lang.Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getClientByCountry(slug: String?, countryCode: String?, productTags: String?): V2Client? {
        return try {
            // SERVICE_FEE is passed as the first argument together with the client filters.
            val response = this.service.getClientByCountry(SERVICE_FEE, slug, countryCode, productTags)
            
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            // Links products to the default region's print services before the client is returned.
            assignV2ProductsToPrintServices(response)

            response.body?.get()
        }
        catch (e: java.lang.Exception){
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    /**
     * Callback variant: the request runs on the given scope's dispatcher, and product assignment
     * and both callbacks run on the main dispatcher. Exactly one of onSuccess or onFailure is
     * called for each completed request.
     */
    override fun getClientByCountry(slug: String?, countryCode: String?, productTags: String?, scope: CoroutineScope, callback: PrinticularCallback<V2Client>) {
        scope.launch {
            try {
                val response = service.getClientByCountry(SERVICE_FEE, slug, countryCode, productTags)
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        this@PrinticularSDK.assignV2ProductsToPrintServices(response)
                        callback.onSuccess(response.body?.get())
                    }
                    else {
                        callback.onFailure(response.createSdkError())
                    }
                }
            }
            catch(e: Exception) {
                Timber.e(e)
                withContext(Dispatchers.Main) {
                    callback.onFailure(PrinticularErrorUtils.createSdkError(e))
                }
            }
        }
    }

    override suspend fun getVersionBlacklist(): IVersion? {
        return try {
            val response = service.getVersionBlacklist()

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch (e: java.lang.Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun downloadFont(fontUrl: String?): InputStream? {
        // A null or empty url is rejected before the request, outside the try.
        if (fontUrl == null || fontUrl.isEmpty())
            throw PrinticularErrorUtils.createSdkError(java.lang.IllegalArgumentException("Font url cannot be empty"))

        return try {
            val response = service.downloadFont(fontUrl)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            val body = response.body
            // The whole downloaded body is wrapped in an in-memory stream; a null body returns
            // null.
            if (body != null) ByteArrayInputStream(body) else null
        }
        catch (e: java.lang.Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun createV2Order(firstName: String?, lastName: String?, phoneNumber: String?, emailAddress: String?, addressLineOne: String?, addressLineTwo: String?, city: String?, state: String?, countryCode: String?, postalCode: String?, clientName: String?, clientVersion: String?, currencyCode: String?, printService: V2PrintService?, timezone: String?, store: V2Store?, nonce: String?, lineItems: List<V2LineItem>?, orderTrackingCodes: List<V2OrderTrackingCode>?, shippingOption: V2ShippingOption?, couponCode: String?, referralPartner: String?, referralCode: String?, isServiceFeeEnabled: Boolean): V2Order? {
        // Builds the order locally and posts it in one step; a store order carries the store,
        // while a delivery order carries the address fields.
        val order = V2Order()

        if (store != null) {
            order.store = store
        }
        else {
            order.addressLine1 = addressLineOne
            order.addressLine2 = addressLineTwo
            order.city = city
            order.state = state
            order.postCode = postalCode
        }

        order.firstName = firstName
        order.lastName = lastName
        order.phoneNumber = phoneNumber
        order.emailAddress = emailAddress
        // Country is set for both store and address orders.
        order.country = countryCode
        // Reading deviceId goes through getDeviceId, which may generate and persist a new id on
        // the first use.
        order.deviceToken = deviceId
        order.clientName = clientName
        order.clientVersion = clientVersion
        // For example, "PhotoApp" and "2.1" give "PhotoApp 2.1"; a null part appears as the text
        // "null".
        order.userAgent = "$clientName $clientVersion"
        order.currency = currencyCode
        order.printService = printService
        order.timeZone = timezone
        order.nonce = nonce
        order.couponCode = couponCode
        order.referralPartner = referralPartner
        order.referralCode = referralCode

        // The shipping option is set only when one is given; otherwise the order keeps its
        // default.
        if (shippingOption != null) order.setShippingOption(shippingOption)

        // Pay-in-store is chosen only when the service fee is enabled and a store is given; for
        // example, a store with the fee disabled, or a delivery with the fee enabled, both pay
        // with "stripe".
        val paymentType = if (isServiceFeeEnabled && store != null) "payInStore" else "stripe"
        val payment = V2Payment()
        payment.type = paymentType
        order.setPayment(payment)

        order.setLineItems(lineItems)
        order.setOrderTrackingCodes(orderTrackingCodes)

        // The service-fee argument follows the same rule as the payment type, so the two always
        // agree.
        val serviceFeeValue = if (isServiceFeeEnabled && store != null) SERVICE_FEE else null

        return try {
            val response = service.createOrder(serviceFeeValue, order)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch(e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun registerPushNotification(fcmToken: String?): PushNotificationToken?{
        val pushNotificationToken = PushNotificationTokenRegister()
        pushNotificationToken.apply {
            // A null token is sent as an empty string, always paired with this device's id.
            this.fcmToken = fcmToken ?: ""
            this.deviceId = this@PrinticularSDK.deviceId
        }

        return try {
            val response = service.registerPushNotification(pushNotificationToken)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch (e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override fun beginPhotoUploadProcess(sharedPreferences: SharedPreferences, photoList: List<Uploadable>, progressCallback: PrinticularUploadCallback<List<Image>>): Maybe<List<Image>> {
        // Each call creates a new UploadManager for the device id, with an upload service built on
        // the inherited cronetEngine. It uses the sharedPreferences argument, not the one held by
        // this object, and returns a Maybe rather than suspending.
        return UploadManager(deviceId, Md5Utils(), CronetServiceGenerator.createAwsService(cronetEngine))
            .beginImageUploadProcess(sharedPreferences, photoList, progressCallback)
    }

    override suspend fun getContent(id: String?): Content {
        try {
            val response = service.getContent(id)

            // A successful response with no body or no data is treated as an error; that error,
            // like a failed status, is logged and wrapped again by the catch.
            return if (response.isSuccessful) response.body?.get() ?: throw response.createSdkError()
            else throw response.createSdkError()
        }
        catch (e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun getContents(contentType: String?): List<Content>? {
        return try {
            val response = service.getContents(contentType)

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch (e: java.lang.Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun postV2Order(isDryRun: Boolean, firstName: String?, lastName: String?, phoneNumber: String?, emailAddress: String?, addressLineOne: String?, addressLineTwo: String?, city: String?, state: String?, countryCode: String?, postalCode: String?, clientName: String?, clientVersion: String?, currencyCode: String?, printService: V2PrintService?, timezone: String?, store: V2Store?, nonce: String?, payment: V2Payment?, lineItems: List<V2LineItem>?, orderTrackingCodes: List<V2OrderTrackingCode>?, coupon: String?, referralPartner: String?, referralCode: String?, isServiceFeeEnabled: Boolean): V2Order?{
        // The public variant only sets the address or store and the contact details; the private
        // overload fills in the rest and performs the request.
        val order = V2Order()

        if (store != null) {
            order.store = store
        }
        else {
            order.addressLine1 = addressLineOne
            order.addressLine2 = addressLineTwo
            order.city = city
            order.state = state
            // Country is set here only for address orders, but the private overload later sets
            // order.country from countryCode in every case.
            order.country = countryCode
            order.postCode = postalCode
        }

        order.firstName = firstName
        order.lastName = lastName
        order.phoneNumber = phoneNumber
        order.emailAddress = emailAddress

        // countryCode is passed as the localeCode argument, which becomes the order's country.
        return this.postV2Order(isDryRun, order, clientName, clientVersion, currencyCode, countryCode, printService, timezone, nonce, payment, lineItems, orderTrackingCodes, coupon, referralPartner, referralCode, isServiceFeeEnabled)
    }

    override suspend fun pollImageTransformStatus(pollId: String?, imageUrl: String?): ImageTransformUploadResponse? {
        // Identifies a transform by the id and upload URL returned from postImageTransformRequest;
        // each call checks the status once, and the caller repeats it.
        val pollingRequest = ImageTransformResultRequest()
        pollingRequest.id = pollId
        pollingRequest.uploadUrl = imageUrl

        return try {
            val response = service.getImageTransformResult(pollingRequest)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch(e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    override suspend fun postImageTransformRequest(url: String?, imageTransformType: ImageTransformType?): ImageTransformUploadResponse? {
        // Starts a transform of the uploaded image at url; the returned response supplies what
        // pollImageTransformStatus needs.
        val uploadRequest = ImageTransformUploadRequest()
        uploadRequest.uploadUrl = url
        uploadRequest.imageTransformType = imageTransformType

        return try {
            val response = service.postImageTransform(uploadRequest)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch(e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }

    //endregion

    //region - Private methods
    private fun generateService() {
        // Builds the API service on the inherited cronetEngine, with this SDK as its
        // configuration; restoreInstance calls it before the instance is handed out.
        this.service = CronetServiceGenerator.createService(this, cronetEngine, false)
    }

    private fun isNotValidCountryCode(countryCode: String?): Boolean {
        // Only checks the length: "GB" and "GBR" are accepted, and "G", "GBRT", "" and null are
        // rejected.
        return countryCode == null || countryCode.isEmpty() || (countryCode.length != 2 && countryCode.length != 3)
    }

    /**
     * Returns the cached id without locking when one exists. Otherwise, under the preferences
     * lock, it checks the cache again, then the stored preferences value that another instance may
     * have written, and only then creates a random UUID.
     */
    private fun setDeviceId(clientData: HttpClientData?): String {
        val deviceId = clientData?.deviceId?.takeIf { it.isNotEmpty() }
        if (deviceId != null) return deviceId

        synchronized(sharedPreferences) {
            // Checked again inside the lock so two threads racing past the first check end up with
            // the same id.
            clientData?.deviceId?.takeIf { it.isNotEmpty() }?.let { return it }
            val newDeviceId = SharedPreferencesInteractor().readClientData(sharedPreferences).deviceId?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            clientData?.deviceId = newDeviceId
            // Re-reads the full stored client data and writes it back with only the device id
            // changed, so the other stored fields are kept.
            SharedPreferencesInteractor().run { writeClientDataToSharedPreferences(sharedPreferences, readClientData(sharedPreferences).also { it.deviceId = newDeviceId }) }

            return newDeviceId
        }
    }

    internal fun assignV2ProductsToPrintServices(response: CronetResponse<JSONAPIDocument<V2Client>>) {
        // Returns without changes when the client has no products, no default region, or a default
        // region without print services.
        val clientProducts = response.body?.get()?.clientProducts ?: return
        val defaultClientRegion = response.body?.get()?.defaultRegion ?: return
        val defaultClientRegionPrintServices = defaultClientRegion.clientRegionPrintServices?.takeIf { it.isNotEmpty() } ?: return

        defaultClientRegionPrintServices.forEach {
            // Entries without a print service are skipped.
            val printService = it.printService ?: return@forEach

            // Matches by comparing the product's printServiceId as a string with the print service
            // id; for example, 7 becomes "7" and matches id "7". Products that are null are
            // dropped.
            val productsForPrintService: List<IProduct> = clientProducts
                .filter { clientProduct -> clientProduct.product?.printServiceId?.toString().equals(printService.id) }
                .sortedByDescending { clientProduct -> clientProduct.product?.printServiceId }
                .mapNotNull { clientProduct -> clientProduct.product }

            // The list is replaced on each call, so a print service with no matching products gets
            // an empty list.
            printService.products = productsForPrintService
        }
    }

    internal fun setStoresDistancesAndSort(latitude: Double, longitude: Double, stores: MutableList<V2Store>) {
        // Stores with a missing latitude or longitude keep their existing distance.
        stores.forEach { store ->
            val storeLatitude = store.latitude?.toDouble() ?: return@forEach
            val storeLongitude = store.longitude?.toDouble() ?: return@forEach
            store.distance = GeneralUtils.distanceMile(latitude, longitude, storeLatitude, storeLongitude)
        }

        // Sorts in place in ascending order, nearest first, and skips sorting for zero or one
        // store.
        if (stores.size > 1) stores.sortBy { it.distance }
    }

    /**
     * Fills in the fields shared by dry runs and real orders. The payment is set as given, even
     * when null, and the order is then posted.
     */
    private suspend fun postV2Order(isDryRun: Boolean, order: V2Order, clientName: String?, clientVersion: String?, currencyCode: String?, localeCode: String?, printService: V2PrintService?, timezone: String?, nonce: String?, payment: V2Payment?, lineItems: List<V2LineItem>?, orderTrackingCodes: List<V2OrderTrackingCode>?, couponCode: String?, referralPartner: String?, referralCode: String?, isServiceFeeEnabled: Boolean): V2Order? {
        order.deviceToken = deviceId
        order.clientName = clientName
        order.clientVersion = clientVersion
        order.userAgent = "$clientName $clientVersion"
        order.currency = currencyCode
        order.country = localeCode
        order.printService = printService
        order.timeZone = timezone
        order.nonce = nonce
        order.setPayment(payment)
        order.couponCode = couponCode
        order.referralPartner = referralPartner
        order.referralCode = referralCode

        order.setLineItems(lineItems)
        order.setOrderTrackingCodes(orderTrackingCodes)

        return try {
            // A dry run sends the service fee whenever it is enabled, with or without a store; a
            // real order goes through postOrder without a service-fee argument.
            val response = if (isDryRun) {
                val serviceFeeValue = if (isServiceFeeEnabled) SERVICE_FEE else null
                service.postDryRun(serviceFeeValue, order)
            }
            else {
                service.postOrder(order)
            }

            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            response.body?.get()
        }
        catch (e: Exception) {
            Timber.e(e)
            throw PrinticularErrorUtils.createSdkError(e)
        }
    }
    //endregion

    //region - Companion Object
    companion object{

        /**
         * Volatile, so a thread that reads the instance outside the lock in shared() sees a fully
         * built object.
         */
        @Volatile private var sPrinticularSDK: PrinticularSDK? = null

        @JvmStatic
        fun shared(sharedPreferences: SharedPreferences): PrinticularSDK {
            // Double-checked locking creates one instance per process; only the first caller's
            // SharedPreferences is used, and later arguments are ignored.
            return sPrinticularSDK ?: synchronized(this) {
                sPrinticularSDK ?: restoreInstance(sharedPreferences).also { sPrinticularSDK = it }
            }
        }

        private fun restoreInstance(preferences: SharedPreferences): PrinticularSDK {
            val sdk = PrinticularSDK(preferences)

            val clientData = SharedPreferencesInteractor().readClientData(preferences)

            // The app name and version come from the stored client data, and the new object reads
            // that data again lazily through clientData.
            sdk.appName = clientData.appName
            sdk.appVersion = clientData.appVersion

            // Must run before the instance is published, because every API method uses the
            // lateinit service.
            sdk.generateService()
            return sdk
        }

        val S3_BUCKET = "s3_bucket"
        /**
         * Passed as the service-fee argument in getClientByCountry, in createV2Order for store
         * orders, and in dry runs when the fee is enabled.
         */
        val SERVICE_FEE = "sf"
    }
    //endregion
}
