/*
 * Runs splash startup. It picks a country code from a saved value first, then from the SIM or
 * mobile network, then from an IP lookup, falling back to a default. It saves and logs that code,
 * then reloads any cached order and sends the view to the first screen. RxJava subscriptions share
 * one CompositeDisposable. The FCM token is registered in a coroutine on this presenter's scope.
 * subscribe attaches the view and unsubscribe nulls it, so callbacks that arrive later skip
 * navigation.
 */
package com.zenvatia.printicularandroid.screen.splashactivity.presenter

import com.google.firebase.messaging.FirebaseMessaging
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.sdk.Sdk
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.screen.splashactivity.SplashActivityContract
import com.zenvatia.printicularandroid.screen.splashactivity.model.OrderRetainerLoader
import com.zenvatia.printicularandroid.service.ipapi.IpToLocation
import com.zenvatia.printicularandroid.service.ipapi.IpToLocationServiceGenerator
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerBroadcastReceiver
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.util.ErrorUtils
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class SplashActivityPresenter : SplashActivityContract.Presenter, BaseCoroutine {
    /**
     * Null before subscribe and after unsubscribe, so every call on it is null-safe.
     */
    private var view: SplashActivityContract.View? = null

    override val printicularSdk: PrinticularSDK
    override val countryInfoSaver: SplashActivityContract.CountryInfoSaver
    override val orderRetainer: OrderRetainerLoader
    override val fileClearer: SplashActivityContract.FileClearer

    /**
     * Holds the country-selection and cart-reload subscriptions until clearingCompositeDisposable
     * clears them.
     */
    private val compositeDisposable: CompositeDisposable
    /**
     * reloadCart uses this receiver's completion callback to learn when the cached order has
     * loaded.
     */
    private val cartLoadedReceiver: OrderRetainerBroadcastReceiver
    private val tracker: AnalyticsTracker

    override fun subscribe(view: SplashActivityContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }


    override fun registerFirebasePushToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            try {
                // Only read the result of a successful task, reading a failed one throws
                val fcmToken = if (task.isSuccessful) task.result else null
                if (fcmToken != null) {
                    Timber.i("Get FirebaseInstanceId: $fcmToken")
                    // The SDK call runs later in this coroutine, so only its own catch, for
                    // PrinticularSdkError, applies to it.
                    this@SplashActivityPresenter.launch {
                        try {
                            printicularSdk.registerPushNotification(fcmToken)
                                ?.let { Timber.i("Register FirebaseInstanceId successfully") }
                        } catch (throwable: PrinticularSdkError) {
                            val logText = "Register FirebaseInstanceId failed, ${throwable.msg}"
                            Timber.w(logText)
                            tracker.logError("register_fcm_error", null, null, null, logText)
                        }
                    }
                } else {
                    val logText = "Get FirebaseInstanceId failed, ${task.exception}"
                    Timber.w(logText)
                    tracker.logError("get_fcm_error", null, null, null, logText)
                }

            } catch (exception: Exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * runBlocking turns the suspending location() call into a plain callable. This subscribeOn,
     * being nearest the source, picks the io thread. The one added in getCountryCodeByIpLocation
     * doesn't change it.
     */
    override fun getUserCountryByIpCall(): Flowable<IpToLocation> {
        return Flowable.fromCallable<IpToLocation> {
            runBlocking {
                IpToLocationServiceGenerator.getService(cronetEngine = Sdk.cronetEngine).location()
            }
        }
            .subscribeOn(Schedulers.io())
            .doOnNext {
                // A response without a country code saves nothing here. In that case the
                // previously saved value, if any, stays.
                it?.countryCode?.let { countryCode->
                    tracker.logEvent(AnalyticsInterface.Category.DEBUG, AnalyticsInterface.SubCategory.INFO, "country_code_by_IP", countryCode, null)
                    tracker.logSelectCountry(countryCode)
                    countryInfoSaver.saveCountryInfo(countryCode)
                }
            }
            .doOnError {
                it.printStackTrace()
                tracker.logError("unable_to_get_user_country_by_ip_call", "Unable to get user country by ip to location call", null, null, null)
                setDefaultCountry()
            }
            .doFinally {
                if (view != null) {
                    compositeDisposable.add(reloadCart().subscribeOn(Schedulers.io()).subscribe())
                }
            }
    }

    override fun setDefaultCountry() {
        val countryCode = CountrySettings.defaultCountryEnum.countryInfo.countryCode
        tracker.logSelectCountry(countryCode)
        countryInfoSaver.saveCountryInfo(countryCode)
    }

    /**
     * Example: with no saved code and no SIM or network code, the IP lookup runs. If that also
     * fails, the default country is saved.
     */
    override fun selectCountryCode() {
        if (countryInfoSaver.getSavedCountryCode() != null) {
            getSavedCountry()
            return
        }
        val countryCode = countryInfoSaver.getCountryCodeBySimAndMobileNetwork(tracker)
        if (countryCode != null) {
            getCountryCodeBySimAndMobileNetwork(countryCode)
        } else {
            getCountryCodeByIpLocation()
        }
    }

    /**
     * A saved code needs no lookup, so only the cart reload runs.
     */
    override fun getSavedCountry() {
        compositeDisposable.add(reloadCart().subscribe())
    }

    override fun getCountryCodeBySimAndMobileNetwork(countryCode: String) {
        tracker.logEvent(AnalyticsInterface.Category.DEBUG, AnalyticsInterface.SubCategory.INFO, "country_code_by_SIM", countryCode, null)
        tracker.logSelectCountry(countryCode)
        countryInfoSaver.saveCountryInfo(countryCode)
        compositeDisposable.add(reloadCart().subscribe())
    }

    override fun getCountryCodeByIpLocation() {
        compositeDisposable.add(getUserCountryByIpCall().subscribeOn(Schedulers.io()).subscribe())
    }

    override fun fileClear() {
        fileClearer.clearFile()
    }

    /**
     * clear disposes current subscriptions but leaves the container usable for later adds.
     */
    override fun clearingCompositeDisposable() {
        compositeDisposable.clear()
    }


    /**
     * The completion callback is set before the load starts, so a fast completion isn't missed. If
     * nothing completes within 3 seconds, timeout disposes the upstream and doFinally still
     * navigates. doOnError sits above timeout, so the TimeoutException doesn't pass through it.
     */
    override fun reloadCart(): Completable {
        return Completable.create { emitter ->
            cartLoadedReceiver.setOnComplete {
                emitter.onComplete()
            }
            orderRetainer.loadPreviousOrder()
        }.doOnError { error ->
            tracker.logError("order_load_failed", "Unable to load a previously cached order", null, null, ErrorUtils.getErrorFromThrowable(error))
        }.doFinally {
            // Navigates after load, failure or timeout alike.
            view?.goToFirstScreen()
        }.timeout(3, TimeUnit.SECONDS)
    }

    /**
     * Leaves the splash screen at once without waiting for country or cart work.
     */
    override fun onSkipClicked() {
        view?.goToFirstScreen()
    }

    constructor(tracker: AnalyticsTracker, compositeDisposable: CompositeDisposable, cartLoadedReceiver: OrderRetainerBroadcastReceiver, countryInfoSaver: SplashActivityContract.CountryInfoSaver, printicularSdk: PrinticularSDK, fileClearer: SplashActivityContract.FileClearer, orderRetainer: OrderRetainerLoader) {
        this.tracker = tracker
        this.compositeDisposable = compositeDisposable
        this.cartLoadedReceiver = cartLoadedReceiver
        this.countryInfoSaver = countryInfoSaver
        this.printicularSdk = printicularSdk
        this.fileClearer = fileClearer
        this.orderRetainer = orderRetainer
    }


}
