package com.galvaren.printicularsdk.sharedpreference

import android.content.SharedPreferences
import com.galvaren.printicularsdk.model.json.S3Credentials

/**
 * Interface for interacting with shared preferences.
 */
interface ISharedPreferencesInteractor {
    /**
     * Writes the [HttpClientData] instance to shared preferences.
     * @param clientData The [HttpClientData] to write.
     */
    fun writeClientDataToSharedPreferences(
        sharedPreferences: SharedPreferences,
        clientData: HttpClientData
    )

    /**
     * Reads the [HttpClientData] instance from shared preferences.
     * @return The [HttpClientData] if found, a new [HttpClientData] otherwise.
     */
    fun readClientData(sharedPreferences: SharedPreferences): HttpClientData

    /**
     * Writes the [S3Credentials] instance to shared preferences.
     * @param credentials The [S3Credentials] to write.
     */
    fun writeS3CredentialsToSharedPreferences(
        sharedPreferences: SharedPreferences,
        credentials: S3Credentials
    )

    /**
     * Reads the [S3Credentials] instance from shared preferences.
     * @return The [S3Credentials] if found, null otherwise.
     */
    fun readS3Credentials(sharedPreferences: SharedPreferences): S3Credentials?
}
