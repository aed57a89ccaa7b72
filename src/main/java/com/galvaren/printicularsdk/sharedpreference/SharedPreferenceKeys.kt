package com.galvaren.printicularsdk.sharedpreference

/**
 * SharedPreferenceKeys is an object that defines the keys used to store and retrieve data
 * from SharedPreferences. It provides a centralized location for managing the keys.
 */
object SharedPreferenceKeys {

    /**
     * The key used to store or retrieve the flag indicating whether staging is enabled.
     */
    const val STAGING = "staging"

    /**
     * The key used to store or retrieve the client data in SharedPreferences.
     */
    const val CLIENT_DATA = "client_data"

    /**
     * The key used to store or retrieve the application version in SharedPreferences.
     */
    const val APP_VERSION = "app_version"

    /**
     * The key used to store or retrieve the client key in SharedPreferences.
     */
    const val CLIENT_KEY = "client_key"

    /**
     * The key used to store or retrieve the cache API flag in SharedPreferences.
     */
    const val CACHE_API = "cache_api"

    /**
     * The key used to store or retrieve S3 credentials in SharedPreferences.
     */
    const val S3_CREDENTIALS = "s3_credentials"

    /**
     * The key used to store or retrieve the application name in SharedPreferences.
     */
    const val APP_NAME = "app_name"
}
