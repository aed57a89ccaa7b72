/*
 * Manages a user-account session for the account API. A single instance, restored from shared
 * preferences, holds the user, the auth token and an order list, and wraps IPrinticularService
 * calls for login, registration, password and account changes. Each call checks its input locally,
 * sends the request, and on success stores the returned user and token; setUserAccountToken writes
 * token changes to preferences and hands them to the service. Callback methods launch in a
 * caller's scope and deliver results on Main, while suspend methods throw SDK errors. Several
 * calls treat a 401 as a lost session and log out.
 */
package com.galvaren.printicularsdk

import android.content.SharedPreferences

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.api.service.IPrinticularService
import com.galvaren.printicularsdk.api.utils.PrinticularErrorUtils
import com.galvaren.printicularsdk.extensions.createSdkError
import com.galvaren.printicularsdk.model.jsonapi.V2Order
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
import com.galvaren.printicularsdk.sharedpreference.HttpClientData
import com.galvaren.printicularsdk.sharedpreference.SharedPreferencesInteractor

import java.util.UUID
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class UserAccountSdk(
    private val sharedPreferences: SharedPreferences
) : Sdk(), IUserAccountSdk {

    /**
     * One shared instance per process, created lazily from the preferences passed to the first
     * getInstance call; later calls return it and ignore their argument.
     */
    companion object {
        /**
         * Volatile lets the unlocked null check in getInstance see an instance published by
         * another thread without taking the lock.
         */
        @Volatile
        private var sdk: UserAccountSdk? = null

        /**
         * Rebuilds saved state from the client data stored in preferences. The token is assigned
         * straight to the field rather than through setUserAccountToken, because that setter calls
         * service.updateAuthToken and service does not exist yet at this point.
         */
        private fun restoreInstance(sharedPreferences: SharedPreferences): UserAccountSdk =
            UserAccountSdk(sharedPreferences).apply {
                val clientData = SharedPreferencesInteractor().readClientData(sharedPreferences)
                appName = clientData.appName
                appVersion = clientData.appVersion
                userAccountToken = clientData.userAccountToken
                // Must run after the token is restored, since the service is created with loggedIn
                // derived from it; a stored non-empty token yields a logged-in service at startup.
                generateService()
            }

        /**
         * Double-checked locking: the second check inside synchronized stops two threads that both
         * saw null from building two instances.
         */
        @JvmStatic
        fun getInstance(sharedPreferences: SharedPreferences) =
            sdk ?: synchronized(this) {
                sdk ?: restoreInstance(sharedPreferences).also {
                    sdk = it
                }
            }
    }

    /**
     * Signed-in user from the last successful login, confirm, reset, account update or account
     * fetch; postAccount refuses to run while it is null.
     */
    private var clientUser: ClientUser? = null
    override fun getClientUser(): ClientUser? = clientUser
    override fun setClientUser(clientUser: ClientUser?) { this.clientUser = clientUser }
    /**
     * In-memory copy of the token. setUserAccountToken keeps it, shared preferences and the
     * service in step, so writes should go through that setter.
     */
    private var userAccountToken: String? = null
    /**
     * Starts empty, becomes null after logout, and is refilled only when getAccount stores a user
     * with overrideOrders set.
     */
    private var orders: MutableList<V2Order>? = mutableListOf()

    /**
     * Assigned only by generateService, which only restoreInstance calls, so instances obtained
     * through getInstance are the ones with a usable service.
     */
    internal lateinit var service: IPrinticularService

    /**
     * Read once on first use and then cached; getBaseUrl, getClientKey and getDeviceId use this
     * snapshot, while setUserAccountToken and setDeviceId read preferences afresh before writing.
     */
    private val clientData by lazy { SharedPreferencesInteractor().readClientData(sharedPreferences) }

    private fun generateService() {
        service = CronetServiceGenerator.createService(
            sdk = this,
            cronetEngine = cronetEngine,
            loggedIn = userAccountToken.isNotNullOrEmpty()
        )
    }

    /**
     * Accepts exactly six characters that are all digits: "042917" is valid, while "42917" (length
     * 5) or "12a456" is not. Char.isDigit also accepts non-ASCII Unicode digits.
     */
    private fun isNotValidCode(code: String): Boolean {
        val verificationCodeLength = 6

        if (code.length != verificationCodeLength) {
            return true
        }
        for (i in code.indices) {
            if (!code[i].isDigit()) {
                return true
            }
        }
        return false
    }

    private fun isNotValidEmail(email: String) =
        !Pattern.compile("^[a-zA-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))\$")
            .matcher(email).matches()

    /**
     * Only 7 to 15 ASCII digits with nothing else, so "5551234" passes but "+15551234" or "555
     * 1234" fails.
     */
    private fun isNotValidPhoneNumber(phoneNumber: String) =
        !Pattern.compile("^\\d{7,15}$")
            .matcher(phoneNumber).matches()

    /**
     * A 401 on an unsuccessful response clears the session through logout; only the calls that
     * pass their response here react this way.
     */
    private fun logOutUserIfRequired(response: CronetResponse<*>) {
        if (!response.isSuccessful && response.statusCode == 401) {
            logout()
        }
    }

    // Reuses the stored device id, or creates one and stores it in the client data
    private fun setDeviceId(clientData: HttpClientData?): String {
        // An empty stored id counts as missing. An id stored meanwhile by another SDK object is
        // reused, and a new UUID is written to shared preferences as well as the in-memory data.
        val deviceId = clientData?.deviceId?.takeIf { it.isNotEmpty() }
        // One thread at a time, with the other SDK object, reads and stores a missing id.
        return deviceId ?: synchronized(sharedPreferences) {
            clientData?.deviceId?.takeIf { it.isNotEmpty() } ?: (SharedPreferencesInteractor().readClientData(sharedPreferences).deviceId?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()).apply {
                clientData?.deviceId = this
                SharedPreferencesInteractor().run { writeClientDataToSharedPreferences(sharedPreferences, readClientData(sharedPreferences).also { it.deviceId = this@apply }) }
            }
        }
    }

    /**
     * A null user leaves clientUser and the token unchanged, and an empty token in the response
     * keeps the current one. With overrideOrders the order list is replaced by a fresh one even
     * when the user or its orders are null, leaving it empty in that case.
     */
    private fun validateAndSetClientUserResponse(
        user: ClientUser?,
        overrideOrders: Boolean
    ) {
        user?.let {
            this.clientUser = it
            if (it.token.isNotNullOrEmpty()) {
                setUserAccountToken(it.token)
            }
        }

        if (overrideOrders) {
            orders = mutableListOf()
            user?.orders?.let {
                orders?.addAll(it)
            }
        }
    }

    /**
     * The network call runs on the scope's dispatcher; the logout check, state update and callback
     * all run on Main. The failure callback fires after any 401 logout, so listeners already see
     * the cleared session.
     */
    override fun getAccount(scope: CoroutineScope, callback: PrinticularCallback<ClientUser?>) {
        scope.launch {
            try {
                val response = service.getAccount()
                withContext(Dispatchers.Main) {
                    logOutUserIfRequired(response)
                    if (!response.isSuccessful) {
                        callback.onFailure(response.createSdkError())
                        return@withContext
                    }

                    // A user is stored only while a token exists, so a response arriving after
                    // logout does not bring the session back.
                    if (isLoggedIn()) {
                        validateAndSetClientUserResponse(response.body?.get(), true)
                    }

                    responseHandling(
                        "Get user account",
                        response,
                        callback,
                        { it.get() }
                    )
                }
            } catch (exception: Exception) {
                // Any exception in the try, including one thrown by the callback itself on Main,
                // is logged and reported through onFailure.
                Timber.e(exception)
                withContext(Dispatchers.Main) {
                    callback.onFailure(PrinticularErrorUtils.createSdkError(exception))
                }
            }
        }
    }

    /**
     * Chooses the base URL from the cached staging, temporary staging and cache flags, so changes
     * to those stored flags after first use are not picked up.
     */
    override fun getBaseUrl(): String {
        return Sdk.getBaseUrl(
            isStaging = clientData.staging,
            isStagingTemp = clientData.stagingTemp,
            isCacheAPI = clientData.cacheAPI,
        )
    }

    override fun getClientKey(): String = clientData.clientKey

    /**
     * Every call goes through setDeviceId; once the cached client data holds an id, that id is
     * returned without locking.
     */
    override fun getDeviceId(): String {
        return setDeviceId(clientData)
    }

    /**
     * While clientUser carries its own orders list, that list is returned rather than the local
     * one that setOrder and getV2Order update.
     */
    override fun getOrders(): List<V2Order>? {
        return clientUser?.orders ?: orders
    }

    override fun getUserAccountToken(): String? = userAccountToken

    /**
     * True for any non-empty token, without checking it against the server.
     */
    override fun isLoggedIn(): Boolean {
        return !userAccountToken.isNullOrEmpty()
    }

    /**
     * Clears the token in memory, in preferences and on the service. With orders null, setOrder
     * and the in-place replacement in getV2Order do nothing until getAccount refills the list.
     */
    override fun logout() {
        clientUser = null
        setUserAccountToken(null)
        orders = null
    }

    /**
     * The device id comes from the caller rather than from getDeviceId. On success only the token
     * is stored; clientUser and orders are left untouched.
     */
    override fun resumeAccount(
        deviceId: String,
        scope: CoroutineScope,
        callback: PrinticularCallback<AccountResumeResponse?>
    ) {
        val resumeAccount = AccountResumeRequest().apply {
            this.deviceId = deviceId
        }

        scope.launch {
            try {
                val response = service.resumeAccount(resumeAccount)
                withContext(Dispatchers.Main) {
                    logOutUserIfRequired(response)
                    if (!response.isSuccessful) {
                        callback.onFailure(response.createSdkError())
                        return@withContext
                    }

                    // An empty or missing token in the response keeps the current token.
                    if (response.body?.get()?.token.isNotNullOrEmpty()) {
                        setUserAccountToken(response.body?.get()?.token)
                    }

                    responseHandling(
                        "Resume Login",
                        response,
                        callback,
                        { it.get() }
                    )
                }
            } catch (exception: Exception) {
                Timber.e(exception)
                withContext(Dispatchers.Main) {
                    callback.onFailure(PrinticularErrorUtils.createSdkError(exception))
                }
            }
        }
    }

    /**
     * A null order is ignored, as is a call after logout when the list is null. The index must lie
     * within the list, or MutableList.set throws IndexOutOfBoundsException.
     */
    override fun setOrder(index: Int, order: V2Order?) {
        order?.let {
            orders?.set(index, it)
        }
    }

    /**
     * Reads the stored client data fresh and changes only its token, so other stored fields such
     * as the device id survive the write. Needs service to be initialized, since the token is
     * passed on to it last.
     */
    override fun setUserAccountToken(userAccountToken: String?) {
        this.userAccountToken = userAccountToken
        SharedPreferencesInteractor().apply {
            val clientData = readClientData(sharedPreferences)
            clientData.userAccountToken = userAccountToken
            writeClientDataToSharedPreferences(sharedPreferences, clientData)
        }
        service.updateAuthToken(userAccountToken)
    }

    // region - Async methods
    override suspend fun changePassword(password: String): ClientUser? {
        // The suspend methods run on the caller's context and report errors by throwing; blank or
        // invalid input fails locally before any request is sent.
        if (password.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Password cannot be empty")
            )
        }

        val byPassChangePasswordRequest = AccountChangePasswordRequest().apply {
            this.password = password
        }

        // The error thrown for an unsuccessful response is caught by this same block, so every
        // exception leaving the try is logged and rethrown through createSdkError.
        return try {
            val response = service.changePassword(byPassChangePasswordRequest)
            logOutUserIfRequired(response)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            // overrideOrders is false, so the current order list is kept while the user and any
            // new token are stored.
            validateAndSetClientUserResponse(response.body?.get(), false)

            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    /**
     * A 401 here does not log out, and no session state changes, even on success.
     */
    override suspend fun deleteAccount(email: String): AccountDeleteResponse? {
        if (email.isBlank() || isNotValidEmail(email)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid email address")
            )
        }

        val accountDeleteRequest = AccountDeleteRequest().apply {
            emailAddress = email
        }

        return try {
            val response = service.deleteAccount(accountDeleteRequest)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }
            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    /**
     * Same flow as the callback getAccount, but state is updated on whichever thread the coroutine
     * runs on, not necessarily Main.
     */
    override suspend fun getAccount(): ClientUser? {
        return try {
            val response = service.getAccount()
            logOutUserIfRequired(response)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            if (isLoggedIn()) {
                validateAndSetClientUserResponse(response.body?.get(), true)
            }

            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    override suspend fun getV2Order(
        id: String,
    ): V2Order? {
        if (id.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Id cannot be empty")
            )
        }

        return try {
            val response = service.getOrder(id)
            logOutUserIfRequired(response)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            // A successful response yields null when no token is held, so a signed-out caller
            // never receives the order.
            if (!isLoggedIn()) {
                null
            } else {
                val order = response.body?.get()
                // A fetched order replaces the local entry with the same id: with local ids [a,
                // b], a fetched b replaces index 1. An order not already in the list is not added.
                // The cast holds because a non-empty id implies a non-null order.
                if (order?.id.isNotNullOrEmpty()) {
                    val index =
                        orders?.indexOfFirst { order?.id == it.id } ?: -1
                    if (index != -1) {
                        orders?.set(index, order as V2Order)
                    }
                }
                order
            }
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    override suspend fun login(email: String, password: String): ClientUser? {
        // Blank fields are checked before the email pattern, so an empty email reports the
        // blank-field error.
        if (email.isBlank() || password.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Email and password cannot be empty")
            )
        }

        if (isNotValidEmail(email)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid email address")
            )
        }

        val accountLoginRequest = AccountLoginRequest().apply {
            // getDeviceId may create and persist a new id here, before the request is sent.
            deviceId = getDeviceId()
            emailAddress = email
            this.password = password
        }

        return try {
            // No 401 logout check here. On success the returned user and token become the session
            // and the order list is kept.
            val response = service.login(accountLoginRequest)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            validateAndSetClientUserResponse(response.body?.get(), false)

            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    override suspend fun postAccount(
        name: String,
        email: String,
        phoneNumber: String
    ): ClientUser? {
        // Needs a stored user, whose id goes into the request. Checks run in order: user present,
        // blank fields, email, then phone.
        if (clientUser == null) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalStateException("Shouldn't be able to update account, client user is null")
            )
        }

        if (name.isBlank() || email.isBlank() || phoneNumber.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Name, email or phone number cannot be empty")
            )
        }

        if (isNotValidEmail(email)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid email address")
            )
        }

        if (isNotValidPhoneNumber(phoneNumber)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid phone number")
            )
        }

        // The request body is a ClientUser carrying only the id, email, name and phone.
        val clientUserPostRequest = ClientUser().apply {
            id = clientUser?.id
            emailAddress = email
            this.name = name
            this.phoneNumber = phoneNumber
        }

        return try {
            val response = service.postAccount(clientUserPostRequest)
            logOutUserIfRequired(response)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }

            validateAndSetClientUserResponse(response.body?.get(), false)

            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    /**
     * Sends the email with the device id and returns the server's reply as is; no session state
     * changes.
     */
    override suspend fun register(email: String): AccountRegistrationResponse? {
        if (email.isBlank() || isNotValidEmail(email)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid email address")
            )
        }

        val accountRegisterRequest = AccountRegisterRequest().apply {
            emailAddress = email
            deviceId = getDeviceId()
        }

        return try {
            val response = service.register(accountRegisterRequest)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }
            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    override suspend fun registerConfirm(token: String, password: String): ClientUser? {
        // Only the password is checked locally; the token is sent as given. On success the
        // returned user and token become the session.
        if (password.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Password cannot be empty")
            )
        }

        val accountConfirmRequest = AccountConfirmRequest().apply {
            this.token = token
            this.password = password
        }

        return try {
            val response = service.confirmAccount(accountConfirmRequest)
            if (response.isSuccessful) {
                validateAndSetClientUserResponse(response.body?.get(), false)
            } else {
                throw response.createSdkError()
            }
            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    override suspend fun resetPassword(token: String, password: String): ClientUser? {
        if (password.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Password cannot be empty")
            )
        }

        // The body carries the new password and the token; success stores the returned user and
        // token, as in registerConfirm.
        val resetRequest = AccountResetResponse().apply {
            this.password = password
            this.token = token
        }

        return try {
            val response = service.resetPassword(resetRequest)
            if (response.isSuccessful) {
                validateAndSetClientUserResponse(response.body?.get(), false)
            } else {
                throw response.createSdkError()
            }

            response.body?.get()
        } catch (exception: Exception) {
                Timber.e(exception)
                throw PrinticularErrorUtils.createSdkError(exception)
            }
    }

    override suspend fun sendResetPasswordCode(email: String): AccountForgotResponse? {
        // The device id goes along with the email, and the reply is returned without touching the
        // session.
        if (email.isBlank() || isNotValidEmail(email)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid email address")
            )
        }

        val accountForgotRequest = AccountForgotRequest().apply {
            deviceId = getDeviceId()
            emailAddress = email
        }

        return try {
            val response = service.forgotPassword(accountForgotRequest)
            if (response.isSuccessful) {
                response.body?.get()
            } else {
                throw response.createSdkError()
            }
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }

    override suspend fun verifyCode(
        code: String,
        email: String,
        isRegisterCall: Boolean
    ): AccountVerifyCodeResponse? {
        // Checks run in order (blank fields, email, code), so "12a456" with a valid email reports
        // "Invalid code".
        if (code.isBlank() || email.isBlank()) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Code or email cannot be empty")
            )
        }

        if (isNotValidEmail(email)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid email address")
            )
        }

        if (isNotValidCode(code)) {
            throw PrinticularErrorUtils.createSdkError(
                IllegalArgumentException("Invalid code")
            )
        }

        val accountCodeVerifyRequest = AccountVerifyCodeRequest().apply {
            this.code = code
            emailAddress = email
            if (isRegisterCall) {
                usageMethod = "register"
            } else {
                usageMethod = "reset"
            }
        }

        return try {
            val response = service.verifyCode(accountCodeVerifyRequest)
            // Unlike the other calls made before sign-in, this one logs out on a 401.
            logOutUserIfRequired(response)
            if (!response.isSuccessful) {
                throw response.createSdkError()
            }
            response.body?.get()
        } catch (exception: Exception) {
            Timber.e(exception)
            throw PrinticularErrorUtils.createSdkError(exception)
        }
    }
    // endregion
}
