/*
 * Stores client settings and S3 credentials in SharedPreferences as JSON strings under fixed keys.
 * Writes serialize the object and save it with an asynchronous apply. Reads parse the stored
 * string and log any parse error, so callers get a default client data object or null credentials
 * instead of an exception.
 */
package com.galvaren.printicularsdk.sharedpreference

import android.content.SharedPreferences
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.model.json.S3Credentials
import timber.log.Timber

/**
 * Implementation of [ISharedPreferencesInteractor] for interacting with shared preferences.
 */
class SharedPreferencesInteractor: ISharedPreferencesInteractor {
    /**
     * Shares the network layer's mapper, so stored JSON follows that mapper's settings.
     */
    private val objectMapper =  CronetServiceGenerator.objectMapper

    private fun getJsonString(instance: Any?): String? {
        return try {
            objectMapper.writeValueAsString(instance)
        } catch (e: Exception) {
            Timber.e(e, "Error getting json string")
            null
        }
    }

    private fun getJsonStringFromSharedPreferences(sharedPreferences: SharedPreferences?, key: String): String? {
        if(sharedPreferences != null) {
            return sharedPreferences.getString(key, null)
        }
        return null
    }

    override fun writeClientDataToSharedPreferences(
        sharedPreferences: SharedPreferences,
        clientData: HttpClientData
    ) {
        val json = getJsonString(clientData)

        // If serialization failed, json is null, and putString with a null value removes the key,
        // so the earlier client data is dropped.
        sharedPreferences.edit().putString(SharedPreferenceKeys.CLIENT_DATA, json).apply()

    }

    /**
     * A missing key or unparsable JSON yields a new HttpClientData with its defaults, so
     * Sdk.initialize always has an object to update.
     */
    override fun readClientData(sharedPreferences: SharedPreferences): HttpClientData {
        val json = getJsonStringFromSharedPreferences(sharedPreferences,SharedPreferenceKeys.CLIENT_DATA)
        if (json != null) {
            val clientData = runCatching {
                objectMapper.readValue(json, HttpClientData::class.java)
            }.onFailure {
                Timber.e(it, "Error reading client data")
            }.getOrNull()
            if (clientData != null) {
                return clientData
            }
        }
        return HttpClientData()
    }

    override fun writeS3CredentialsToSharedPreferences(
        sharedPreferences: SharedPreferences,
        credentials: S3Credentials
    ) {
        val json = getJsonString(credentials)
        // Null handling works as it does for client data: a failed serialization clears the stored
        // credentials.
        sharedPreferences.edit().putString(SharedPreferenceKeys.S3_CREDENTIALS, json).apply()
    }

    override fun readS3Credentials(sharedPreferences: SharedPreferences): S3Credentials?
    {
        val json = getJsonStringFromSharedPreferences(sharedPreferences, SharedPreferenceKeys.S3_CREDENTIALS)
        if (json != null) {
            val s3Credentials = runCatching {
                objectMapper.readValue(json, S3Credentials::class.java)
            }.onFailure {
                Timber.e(it, "Error reading S3 credentials")
            }.getOrNull()
            // A parse failure returns null, the same as a missing key.
            return s3Credentials
        }
        return null
    }
}
