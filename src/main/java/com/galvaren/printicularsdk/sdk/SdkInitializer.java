/*
 * Holds the settings an SDK setup needs (preferences store, Android context, app name and version,
 * client key and three flags), all set once in the constructor and read back through getters; no
 * method here changes them after construction.
 */
package com.galvaren.printicularsdk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkInitializer {

    private SharedPreferences sharedPreferences;
    private Context context;
    private String appName;
    private String appVersion;
    private String clientKey;
    private boolean isStaging;
    private boolean isStagingTemp;
    private boolean isCacheApi;

    /**
     * Stores each argument as given, with no null or empty checks, so a null context or key shows
     * up only where a caller later uses it.
     */
    public SdkInitializer(SharedPreferences sharedPreferences,
                          Context context,
                          String appName,
                          String appVersion,
                          String clientKey,
                          boolean isStaging,
                          boolean isStagingTemp,
                          boolean isCacheApi){
        this.sharedPreferences = sharedPreferences;
        this.appName = appName;
        this.appVersion = appVersion;
        this.context = context;
        this.clientKey = clientKey;
        this.isStaging = isStaging;
        this.isStagingTemp = isStagingTemp;
        this.isCacheApi = isCacheApi;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getClientKey() {
        return clientKey;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public boolean isCacheApi() {
        return isCacheApi;
    }

    public boolean isStaging() {
        return isStaging;
    }

    public boolean isStagingTemp() {
        return isStagingTemp;
    }

}
