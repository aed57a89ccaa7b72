/*
 * Declares how the splash presenter and the activity talk to each other. SplashActivity implements
 * View, CountryInfoSaver and FileClearer and hands itself to the presenter, whose properties
 * expose the SDK, the cart loader and those helpers.
 */
package com.zenvatia.printicularandroid.screen.splashactivity

import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.screen.splashactivity.model.OrderRetainerLoader
import com.zenvatia.printicularandroid.service.ipapi.IpToLocation
import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * Contracts for the splash screen. View only opens the first screen, CountryInfoSaver keeps the
 * user's country and FileClearer removes the order file of an earlier run.
 */
interface SplashActivityContract {
    interface View {
        fun goToFirstScreen()
    }

    /**
     * SplashActivity builds its presenter in onCreate and calls subscribe, fileClear,
     * registerFirebasePushToken and selectCountryCode in that order.
     */
    interface Presenter {
        val printicularSdk: PrinticularSDK
        val countryInfoSaver: CountryInfoSaver
        val orderRetainer: OrderRetainerLoader
        val fileClearer: FileClearer

        fun subscribe(view: View)
        fun unsubscribe()
        fun registerFirebasePushToken()
        fun getUserCountryByIpCall(): Flowable<IpToLocation>
        fun setDefaultCountry()
        fun selectCountryCode()
        fun getSavedCountry()
        fun getCountryCodeBySimAndMobileNetwork(countryCode: String)
        fun getCountryCodeByIpLocation()
        fun fileClear()
        /**
         * SplashActivity calls this in onDestroy, before unsubscribe.
         */
        fun clearingCompositeDisposable()
        fun reloadCart(): Completable
        fun onSkipClicked()
    }

    interface CountryInfoSaver {
        fun saveCountryInfo(countryCode: String)
        /**
         * Null means no code is stored. The SIM lookup below follows the same nullable contract.
         */
        fun getSavedCountryCode(): String?
        fun getCountryCodeBySimAndMobileNetwork(tracker: AnalyticsTracker): String?
    }

    interface FileClearer {
        fun clearFile()
    }
}
