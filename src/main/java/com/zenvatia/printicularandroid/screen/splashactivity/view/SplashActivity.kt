/*
 * Runs the launcher screen. onCreate registers the cart broadcast receiver, builds the presenter
 * with the SDK, tracker, receiver and cart loader, and starts the presenter's steps; onDestroy
 * undoes this in reverse order. The activity also serves the presenter as its view, its country
 * store and its file clearer, and each of these delegates to the app's extensions and utilities.
 * goToFirstScreen is the single exit and opens the category screen at most once.
 */
package com.zenvatia.printicularandroid.screen.splashactivity.view

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.databinding.ActivitySplashBinding
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.extensions.setUsersCountryCode
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.splashactivity.SplashActivityContract
import com.zenvatia.printicularandroid.screen.splashactivity.model.OrderRetainerLoader
import com.zenvatia.printicularandroid.screen.splashactivity.presenter.SplashActivityPresenter
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerBroadcastReceiver
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker
import com.zenvatia.printicularandroid.util.FileUtil
import com.zenvatia.printicularandroid.util.GeneralUtils

import io.reactivex.disposables.CompositeDisposable

/**
 * The launcher. It is not a BaseActivityKotlin: those fetch the client for the current country in
 * onCreate, and the country is only known once this screen has picked it.
 */
class SplashActivity : AppCompatActivity(), SplashActivityContract.View,
    SplashActivityContract.CountryInfoSaver, SplashActivityContract.FileClearer {

    private lateinit var presenter: SplashActivityContract.Presenter
    private lateinit var binding: ActivitySplashBinding
    /**
     * One receiver instance is registered, handed to the presenter and unregistered, so all three
     * must refer to this field.
     */
    private val cartLoadedReceiver = OrderRetainerBroadcastReceiver()

    // Both the cart load (or its timeout) and the Skip button call goToFirstScreen.
    private var hasGoneToFirstScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Registered before the presenter exists, so broadcasts sent during the calls below
        // already arrive. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ContextCompat.registerReceiver(
            this,
            cartLoadedReceiver,
            OrderRetainerBroadcastReceiver.intentFilter(),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val tracker: AnalyticsTracker = (application as PrinticularApplication).analyticsTracker
        val preferences = getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        // The CompositeDisposable is new for each activity and is cleared in onDestroy through
        // clearingCompositeDisposable.
        presenter = SplashActivityPresenter(
            tracker,
            CompositeDisposable(),
            cartLoadedReceiver,
            this,
            PrinticularSDK.shared(preferences),
            this,
            OrderRetainerLoader(this, OrderRetainerWorker.getRetainer(applicationContext))
        )
        binding.buttonSkip.setOnClickListener { presenter.onSkipClicked() }

        // The presenter gets its view first. Then the old order file is cleared, the push token is
        // registered and the country is chosen, in that order.
        presenter.subscribe(this)
        presenter.fileClear()
        presenter.registerFirebasePushToken()
        presenter.selectCountryCode()
    }

    override fun onDestroy() {
        presenter.clearingCompositeDisposable()
        presenter.unsubscribe()
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(cartLoadedReceiver)
        super.onDestroy()
    }

    override fun goToFirstScreen() {
        // The timeout reports from a background thread.
        runOnUiThread {
            if (!hasGoneToFirstScreen && !isFinishing) {
                hasGoneToFirstScreen = true
                // The same screen BaseActivityKotlin.launchFirstScreen opens when no product is given.
                // A link the app was opened with goes on to it, where its promotion_id is read.
                startActivity(Intent(this, ChooseCategory2Activity::class.java).setData(intent.data))
                // Finishing removes the splash from the back stack, so Back from the first screen
                // does not return here.
                finish()
            }
        }
    }

    override fun saveCountryInfo(countryCode: String) {
        setUsersCountryCode(countryCode)
    }

    override fun getSavedCountryCode(): String? = getCountryCode()

    override fun getCountryCodeBySimAndMobileNetwork(tracker: AnalyticsTracker): String? =
        GeneralUtils.getCountryCodeBySimAndMobileNetwork(this, tracker)

    override fun clearFile() {
        // Deletes the file stored under the key BaseActivityKotlin uses for the order singleton.
        FileUtil.clearFile(this, BaseActivityKotlin.KEY_PRINTICULAR_ORDER_SINGLETON)
    }
}
