/*
 * Sets up the app process when it starts: logging, analytics, image loading, install-referrer
 * tracking, a global RxJava error handler, Firebase Remote Config and the Printicular SDKs, in
 * that order inside init(). It also holds one order shared by the whole process, created on demand
 * and swapped or reset through static and instance methods. When a remote config fetch succeeds, a
 * PublishProcessor announces it to listeners that subscribed through
 * addRemoteConfigProcessorListener. Subclasses can add analytics back ends and fill in the
 * deep-link and promo hooks, which do nothing here.
 */
package com.zenvatia.printicularandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.appsflyer.deeplink.DeepLinkResult;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galvaren.printicularsdk.PrinticularSDK;
import com.galvaren.printicularsdk.UserAccountSdk;
import com.galvaren.printicularsdk.api.service.NetworkLogTree;
import com.galvaren.printicularsdk.model.PrinticularSdkError;
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;
import com.galvaren.printicularsdk.model.jsonapi.content.Content;
import com.galvaren.printicularsdk.sdk.SdkInitializer;
import com.galvaren.printicularsdk.sharedpreference.SharedPreferenceKeys;
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface;
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker;
import com.zenvatia.printicularandroid.model.PrinticularOrder;
import com.zenvatia.printicularandroid.service.ordertracking.ReferrerManager;
import com.zenvatia.printicularandroid.util.FileUtil;
import com.zenvatia.printicularandroid.util.coil.CoilUtils;
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings;

import io.reactivex.Notification;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.processors.PublishProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import timber.log.Timber;

public class PrinticularApplication extends MultiDexApplication {

    private AnalyticsTracker analyticsTracker;

    /**
     * Shared by the whole process and null until getPrinticularOrder or restorePrinticularOrder
     * sets it; the remote config callback reads it to decide whether a failure is worth reporting.
     */
    private static PrinticularOrder sPrinticularOrder;
    /**
     * Holds the pending fetchAndActivate task and is set back to null in its completion listener.
     */
    private Task<Boolean> currentTask = null;
    private ReferrerManager referrerManager;

    public PublishProcessor<Notification<List<IProduct>>> mProductProcessor = PublishProcessor.create();
    /**
     * Emits true after each successful remote config fetch; a PublishProcessor delivers only to
     * current subscribers, so a listener added after the emission misses it.
     */
    public PublishProcessor<Object> mOnFirebaseUpdatedProcessor = PublishProcessor.create();

    /**
     * Synchronized so that two threads asking at once cannot each create a separate order.
     */
    public synchronized static PrinticularOrder getPrinticularOrder() {
        if (sPrinticularOrder == null) {
            sPrinticularOrder = new PrinticularOrder();
        }
        return sPrinticularOrder;
    }

    /**
     * Not synchronized; passing null makes the next getPrinticularOrder call create a fresh, empty
     * order.
     */
    public static void restorePrinticularOrder(PrinticularOrder order) {
        sPrinticularOrder = order;
    }

    /**
     * Needs an existing order, because it reads sPrinticularOrder directly instead of going
     * through the lazy getter.
     */
    public void resetOrder() {
        File appInternalFolder = FileUtil.getAppInternalFolder(this);
        if (appInternalFolder != null)
            FileUtil.deleteFilesRecursive(appInternalFolder);
        Content content = sPrinticularOrder.getContent();
        // Clearing the field first makes getPrinticularOrder build a new order, which then takes
        // back the old Content so only the rest of the order is discarded.
        sPrinticularOrder = null;
        getPrinticularOrder().setContent(content);
        FirebaseSettings.INSTANCE.resetLoggingStatus();
    }

    /**
     * Hooks left empty here for subclasses to implement.
     */
    public void subscribeForDeepLink(Function1<? super DeepLinkResult, Unit> onConverted) {}

    public void unsubscribeForDeepLink(){}

    /**
     * A null result from getExtraAnalyticsInterface gives an empty list; otherwise Arrays.asList
     * wraps the array in a fixed-size list backed by it.
     */
    public synchronized AnalyticsTracker getAnalyticsTracker() {
        if (analyticsTracker == null) {
            AnalyticsInterface[] analyticsInterfaces = getExtraAnalyticsInterface();
            List<AnalyticsInterface> analyticsInterfaceList = new ArrayList<>();
            if (analyticsInterfaces != null) {
                analyticsInterfaceList = Arrays.asList(analyticsInterfaces);
            }
            analyticsTracker = new AnalyticsTracker(this, analyticsInterfaceList);
        }
        return analyticsTracker;
    }

    /**
     * Returns null until init() has run.
     */
    public ReferrerManager getReferrerManager() {
        return referrerManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    protected void init() {
        Timber.plant(new NetworkLogTree());
        // Created early so the Rx error handler and the first-open user property below can log
        // through it.
        getAnalyticsTracker();
        CoilUtils.INSTANCE.initImageLoader();
        referrerManager = new ReferrerManager(this, ReferrerManager.defaultReferrerClientFactory);
        referrerManager.initInstallReferrer();
        // Replaces RxJava's default handling of undeliverable errors; an UndeliverableException is
        // unwrapped to its cause before logging.
        RxJavaPlugins.setErrorHandler(throwable -> {
            throwable.printStackTrace();
            Throwable exp = throwable;
            if (exp instanceof UndeliverableException) {

                // Merely log undeliverable exceptions
                exp = exp.getCause();
            }
            // SDK errors are logged with their code and message, other errors with their class
            // name and message.
            if (exp instanceof PrinticularSdkError) {
                PrinticularSdkError ex = (PrinticularSdkError) exp;
                getAnalyticsTracker().logError("rx_undeliverable_exception", null, null, ex.getCode(), ex.getMsg());
                Timber.e("Rx Exception: " + ex.getCode() + ", " + ex.getMsg());

            } else {
                if (exp != null) {
                    getAnalyticsTracker().logError("rx_undeliverable_exception", exp.getClass().getCanonicalName(), null, null, exp.getMessage());
                    Timber.e("Rx Exception: " + exp.getClass().getCanonicalName() + ", " + exp.getMessage());
                } else {
                    // Reached when an UndeliverableException has no cause.
                    getAnalyticsTracker().logError("rx_undeliverable_exception", null, null, null, null);
                }
            }
        });
        FirebaseApp.initializeApp(this);
        updateFirebaseRemoteConfig();
        FirebaseInstallations.getInstance().getToken(false).addOnSuccessListener(installationTokenResult -> {
            Timber.i("Firebase Instance Id: " + installationTokenResult.getToken());
        });
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE);
            String currentAppVersion;
            // Stored client data means an earlier install already ran, so the version is logged as
            // "Below 20.0.0"; on a fresh install the current name, such as "20.10.0", is used.
            if (!sharedPreferences.contains(SharedPreferenceKeys.CLIENT_DATA)) {
                currentAppVersion = BuildConfig.VERSION_NAME;
            } else {
                currentAppVersion = "Below 20.0.0";
            }
            // Written only once, so later launches and upgrades keep the first value.
            if (sharedPreferences.getString("FirstAppOpenVersion", null) == null) {
                getAnalyticsTracker().setUserProperty("first_open_app_version", currentAppVersion);
                sharedPreferences.edit().putString("FirstAppOpenVersion", currentAppVersion).apply();
            }
            // With AMAZON_BUILD false and ENABLE_USER_ACCOUNT true, the seventh argument evaluates
            // to false || !true, which is false.
            SdkInitializer initializer = new SdkInitializer(sharedPreferences, this, BuildConfig.FLAVOR, BuildConfig.VERSION_NAME, BuildConfig.PRINTICULAR_CLIENT_KEY, BuildConfig.AMAZON_BUILD, BuildConfig.AMAZON_BUILD || !BuildConfig.ENABLE_USER_ACCOUNT,BuildConfig.ENABLE_USER_ACCOUNT);
            PrinticularSDK.initialize(initializer);
            UserAccountSdk.initialize(initializer);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected AnalyticsInterface[] getExtraAnalyticsInterface() {
        return null;
    }

    /**
     * The caller owns the returned Disposable and must dispose it to stop receiving updates.
     */
    public Disposable addRemoteConfigProcessorListener(Consumer<Object> consumer) {
        return mOnFirebaseUpdatedProcessor.subscribe(consumer);
    }

    private void updateFirebaseRemoteConfig() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A cached config younger than 3600 seconds (one hour) is used instead of fetching again.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The bundled XML defaults apply until a fetched config has been activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        currentTask = mFirebaseRemoteConfig.fetchAndActivate();
        currentTask.addOnCompleteListener(task -> {
            String errorMessage = null;
            boolean firebaseUpdateSuccessful = task.isSuccessful();
            if (firebaseUpdateSuccessful) {
                Timber.i("Firebase Remote config fetch succeeded");
                mFirebaseRemoteConfig.activate();
                mOnFirebaseUpdatedProcessor.onNext(true);
            } else {
                errorMessage = "Firebase Remote config fetch failed";
                if (task.getException() != null)
                    errorMessage = errorMessage + ": " + task.getException().getMessage();
                Timber.e(errorMessage);
            }
            // Failures are reported to analytics only while an order exists and the app is in the
            // foreground; background fetches fail quietly.
            if (!firebaseUpdateSuccessful && sPrinticularOrder != null && isAppInForeground()) {
                getAnalyticsTracker().logError("firebase_remote_config_error", PrinticularApplication.class.getSimpleName(), null, null, errorMessage);
            }
            currentTask = null;
        });
    }

    /**
     * Returns true only when a running process named after this package is at foreground
     * importance; a null service or process list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am != null ? am.getRunningAppProcesses() : null;
        if (runningProcesses == null)
            return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName))
                return true;
        }

        return false;
    }

    /**
     * Uses a preferences file separate from the SDK's file, which is named after the application
     * id.
     */
    public SharedPreferences getGeneralSharedPreferences() {
        return getSharedPreferences("General", MODE_PRIVATE);
    }

    /**
     * Returns false here and is meant to be overridden by subclasses.
     */
    public boolean checkForPromo() {return false;}
}
