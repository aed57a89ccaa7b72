package com.galvaren.printicularsdk.sdk

import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.api.PrinticularSdkException
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.extensions.createSdkError
import com.galvaren.printicularsdk.sharedpreference.SharedPreferencesInteractor
import kotlin.jvm.Throws
import org.chromium.net.CronetEngine
import timber.log.Timber

abstract class Sdk {
    /**
     * A null appName or appVersion appears as the text "null" in userAgent.
     */
    protected var appName: String? = null
    protected var appVersion: String? = null

    abstract fun getDeviceId(): String?
    abstract fun getBaseUrl(): String
    abstract fun getClientKey(): String?

    val userAgent: String
        get() = this.appName + "/" + this.appVersion

    /**
     * Calls onSuccess only when the response succeeded, has a body and the transformer returns
     * non-null. Every other case, including a null transform result, goes to onFailure with an
     * error built from the response.
     */
    fun <T, R> responseHandling(
        callName: String,
        response: CronetResponse<T?>,
        printicularCallback: PrinticularCallback<R>,
        transformer: (T) -> R?
    ) {
        if (response.isSuccessful && response.body != null) {
            val parsedResponse = transformer(response.body)
            if (parsedResponse != null) {
                Timber.i("$callName succeeded")
                printicularCallback.onSuccess(parsedResponse)
                // Without this return a successful call would also report failure.
                return
            }
        }
        Timber.e("$callName failed")
        printicularCallback.onFailure(response.createSdkError())
    }

    companion object {
        /**
         * Shared by every Sdk. It is created by the first successful initialize and kept
         * afterwards.
         */
        private var cronetEngineInstance: CronetEngine? = null

        /**
         * Returns the base URL to use for the api service.
         * @param isStaging indicates if the staging version of the api should be used.
         * @param isStagingTemp indicates if the staging-temp version of the api should be used.
         * @param isCacheAPI indicates if the capi version of the api should be used.
         * @return the base url of the api.
         */
        fun getBaseUrl(isStaging: Boolean, isStagingTemp: Boolean, isCacheAPI: Boolean): String {
            // Staging wins over staging-temp. With isStaging set, only isCacheAPI picks the host,
            // so (true, true, false) gives the staging api host, not staging-temp.
            return if (isStaging && isCacheAPI) {
                "https://stagingcapi.printicular.com/api/"
            } else if (isStaging && !isCacheAPI) {
                "https://stagingapi.printicular.com/api/"
            } else if (isStagingTemp) {
                "https://staging-temp.printicular.com/api/"
            } else if (isCacheAPI) {
                "https://capi.printicular.com/api/"
            } else {
                "https://api.printicular.com/api/"
            }
        }

        /**
         * Returns the global CronetEngine instance.
         * @return the [CronetEngine] instance.
         */
        val cronetEngine: CronetEngine get() {
            // Throws until initialize has completed at least once.
            return cronetEngineInstance
                ?: throw IllegalStateException("CronetEngine is not initialized")
        }

        /**
         * Initializes the PrinticularSDK with necessary application-level information and shared preferences.
         * This method must be called before any API calls are made.
         * It sets up the CronetEngine and stores client data using the provided [SdkInitializer].
         *
         * @param initializer The [SdkInitializer] containing application context, app name, app version, client key,
         *                    and SharedPreferences instance.
         *                    - `appName`: The name of the client application (non-empty).
         *                    - `appVersion`: The version of the client application (non-empty).
         *                    - `clientKey`: The client key (non-empty).
         *                    - `sharedPreferences`: The SharedPreferences instance to use for storing client data (must not be null).
         *                    - `context`: The context used to initialize the CronetEngine.
         * @throws PrinticularSdkException if the provided parameters are invalid (e.g., empty appName, appVersion, or clientKey; null sharedPreferences).
         */
        @Throws(PrinticularSdkException::class)
        @JvmStatic
        fun initialize(initializer: SdkInitializer) {
            // All checks run before the engine or preferences are touched, so a rejected call
            // leaves no state behind.
            if (initializer.appName.isEmpty() || initializer.appVersion.isEmpty()) {
                throw PrinticularSdkException("App name and version cannot be empty.")
            }

            if (initializer.clientKey.isEmpty()) {
                throw PrinticularSdkException("Client key cannot be empty.")
            }

            if (initializer.sharedPreferences == null) {
                throw PrinticularSdkException("SharedPreferences cannot be null")
            }

            // Built only once. Later calls keep the first engine and ignore their context.
            if(cronetEngineInstance == null){
                cronetEngineInstance = CronetEngine.Builder(initializer.context)
                    .enableHttp2(true)
                    .enableQuic(true)
                    .build()
            }

            // Update the client data
            val sharedPreferencesInteractor = SharedPreferencesInteractor()
            // Starts from the stored data so other fields survive. These six are overwritten on
            // every call, even with the same values.
            val clientData = sharedPreferencesInteractor.readClientData(initializer.sharedPreferences).apply {
                this.staging = initializer.isStaging
                this.stagingTemp = initializer.isStagingTemp
                this.appName = initializer.appName
                this.appVersion = initializer.appVersion
                this.clientKey = initializer.clientKey
                this.cacheAPI = initializer.isCacheApi
            }

            // Persisted only after the engine exists, so stored client data implies
            // getCronetEngine succeeds in this process.
            sharedPreferencesInteractor.writeClientDataToSharedPreferences(
                initializer.sharedPreferences,
                clientData
            )
        }
    }
}
