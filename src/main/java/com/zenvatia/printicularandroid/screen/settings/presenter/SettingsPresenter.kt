/*
 * Runs the settings screen: it loads client regions from the SDK, switches the print client when
 * the user picks a new country, wipes saved customer details from shared preferences, and lists
 * photo sources with login and logout actions. The stored view is set by subscribe and cleared by
 * unsubscribe, and is always reached through a safe call, so results that arrive after unsubscribe
 * are dropped. onNewLocationSelected looks up the picked location in the regions list that
 * getRegions fills. Until getRegions succeeds, every selection resolves to a null region. Source
 * rows are indexed by adapter position into the constructor's sources list.
 */
package com.zenvatia.printicularandroid.screen.settings.presenter

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.zenvatia.photokit.models.Source
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.extensions.getSelectedCountryCode
import com.zenvatia.printicularandroid.extensions.setHasSelectedCountry
import com.zenvatia.printicularandroid.extensions.setSelectedCountryCode
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.settings.SettingsContract
import com.zenvatia.printicularandroid.util.PhotoKitUtils
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class SettingsPresenter(
    private val activityRef: WeakReference<Activity>,
    private val tracker: AnalyticsInterface,
    private val sdk: PrinticularSDK,
    private val userAccountSdk: UserAccountSdk,
    private val printicularOrder: PrinticularOrder,
    private val sources: List<EnumSourceType>
) : SettingsContract.Presenter {
    private var view: SettingsContract.View? = null

    /**
     * Stays null if the SDK returns no client or the call throws.
     */
    override var regions: List<IClientRegion>? = null
    /**
     * Set to true only after a real country change. Nothing here sets it back to false.
     */
    override var countryChanged: Boolean = false

    override fun subscribe(view: SettingsContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    /**
     * Calls setRegionName on the caller's dispatcher. Unlike onNewLocationSelected, it does not
     * switch to Main.
     */
    override suspend fun getRegions() {
        try {
            val client = sdk.getClientRegions()
            if (client != null) {
                regions = client.clientRegions
                view?.setRegionName()
            }
        } catch (e: PrinticularSdkError) {
            tracker.logError(
                "get_client_region_call_failed",
                e.msg,
                null,
                e.code,
                e.msg
            )
        }
    }

    override suspend fun onNewLocationSelected(context: Context, location: String, order: PrinticularOrder) {
        // An unknown display name gives a null region, and so a null newRegionCode.
        val region = regions?.firstOrNull { it.displayName == location }
        val newRegionCode = region?.getCountryCodes()?.firstOrNull()
        val currentSelectedCountryCode = context.getSelectedCountryCode()
        // Selecting the saved country again ends here with no analytics event or reset. A null
        // code also matches when no code is saved yet.
        if (newRegionCode == currentSelectedCountryCode) {
            return
        }
        val countryInitials = region?.name?.lowercase()

        tracker.logEvent(
            AnalyticsInterface.Category.USER_INTERACTION,
            AnalyticsInterface.SubCategory.NAVIGATION,
            "select_country",
            countryInitials,
            null,
            null
        )

        countryChanged = true
        tracker.logSelectCountry(newRegionCode)

        context.setSelectedCountryCode(newRegionCode)
        context.setHasSelectedCountry(true)
        // The order is reset and the client cleared before the network call. While the request
        // runs, the order has no client, and its region is the one just picked.
        order.resetAndKeepPhotos()
        printicularOrder.client = null
        printicularOrder.selectedRegion = region
        // The location label is updated before the request, so it shows the choice even if the
        // request fails.
        withContext(Dispatchers.Main) {
            view?.setCurrentLocation(location)
        }
        try {
            // Request the client for the region with every supported product identifier
            val client = sdk.getClientByCountry(
                region?.slug,
                newRegionCode,
                "null,template-card,photo-book,photo-book-client-supplied-cover," +
                        "photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform"
            )
            // On success the picked region is replaced by the client's default region. The upload
            // bucket is then stored in a private preferences file. If the client is null, the
            // order keeps a null client.
            withContext(Dispatchers.Main) {
                if (client != null) {
                    printicularOrder.client = client
                    printicularOrder.selectedRegion = client.defaultRegion
                    view?.savePrintServiceSettings()
                    context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE).edit()
                        .putString(PrinticularSDK.S3_BUCKET, client.uploadBucket)
                        .apply()
                }
            }
        } catch (e: PrinticularSdkError) {
            // On failure the new country code is already saved, but the order has no client.
            tracker.logError(
                "get_client_call_failed",
                e.msg,
                null,
                e.code,
                e.msg
            )
        }
    }

    override fun clearSavedDetails(prefs: SharedPreferences) {
        // On a SharedPreferences editor, putString with null removes the key. apply() writes
        // asynchronously.
        with(prefs.edit()) {
            putString("UserName", null)
            putString("LastName", null)
            putString("EmailAddress", null)
            putString("PhoneNumber", null)
            putString("AddressLineOne", null)
            putString("AddressLineTwo", null)
            putString("PostCode", null)
            putString("City", null)
            putString("State", null)
            // The card customer id is saved per print service ("StripeCustomerId:<id>").
            prefs.all.keys.filter { it.startsWith("StripeCustomerId") }.forEach { remove(it) }
            putString("Last4Digits", null)
            apply()
        }
        // The in-memory address is also cleared, then the view reloads the now-empty fields.
        printicularOrder.address = null
        view?.setSavedDetails()
    }

    /**
     * Only starts a login when the source is not logged in. A tap on a connected row does nothing
     * here. If getSource returns null, the inner null check skips the login.
     */
    override fun onSourceSelected(context: Context, position: Int) {
        val type = sources[position]
        with(PhotoKitUtils.getSource(type)) {
            if (this?.isLoggedIn(context) != true) {
                activityRef.get()?.let { activity ->
                    if (this != null) {
                        loginSource(activity, this, position)
                    }
                }
            }
        }
    }

    override fun onBindAccountView(view: SettingsContract.AccountView, position: Int) {
        val type = sources[position]
        // Assumes every AccountView is a RecyclerView.ViewHolder. Any other implementation throws
        // ClassCastException.
        val context: Context = (view as RecyclerView.ViewHolder).itemView.context
        val source = PhotoKitUtils.getSource(type)
        val isLoggedIn = source?.isLoggedIn(context)

        // Builds a label from the enum name. For example, a constant named FOO_BAR becomes "foo
        // bar", then "Foo Bar" after each word's first letter is title-cased.
        var accountTypeText = type.name.replace("_", " ")
            .lowercase(Locale.getDefault())

        accountTypeText = accountTypeText.split(" ").joinToString(" ") { word ->
            word.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
            }
        }

        view.setIcon(type)
        view.setAccountType(accountTypeText)

        // isLoggedIn can be true only when source is non-null, which is what the !! in the
        // listener relies on.
        if (isLoggedIn == true) {
            view.showLogoutIcon()
            view.setLogoutIconOnClickListener {
                logoutSource(context, source!!, position)
            }
            view.setIconTint(R.color.colorAccent)
            view.setMessageTextStyle(R.style.SettingsItemSubtext_Bold)
            view.setLoginStatus(
                context.getString(R.string.connected)
            )
        } else {
            view.hideLogoutIcon()
            view.setIconTint(R.color.material_grey_500)
            view.setMessageTextStyle(R.style.SettingsItemSubtext)
            view.setLoginStatus(
                context.getString(R.string.not_connected)
            )
        }
    }

    override fun loginSource(activity: Activity, source: Source, position: Int) {
        tracker.logEvent(
            AnalyticsInterface.Category.USER_INTERACTION,
            AnalyticsInterface.SubCategory.SOCIAL,
            "social_login_start",
            source.sourceType.toString().lowercase(),
            null,
            null
        )
        // Login results are delivered on the main thread. The Disposable passed to onSubscribe is
        // not stored.
        source.login(activity)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : CompletableObserver {
                override fun onSubscribe(d: Disposable) {}

                override fun onComplete() {
                    tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.SOCIAL,
                        "social_login_succeed",
                        source.sourceType.toString().lowercase(),
                        null,
                        null
                    )
                    // Rebinds only the row at this position, so onBindAccountView shows the new
                    // connected state.
                    view?.updateAccount(position)
                }

                override fun onError(e: Throwable) {
                    Timber.e(e)
                    tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.SOCIAL,
                        "social_login_fail",
                        source.sourceType.toString().lowercase(),
                        null,
                        null
                    )
                    // A null exception message is shown as an empty string.
                    view?.showError(e.message.orEmpty())
                }
            })
    }

    override fun logoutSource(context: Context, source: Source, position: Int) {
        tracker.logEvent(
            AnalyticsInterface.Category.USER_INTERACTION,
            AnalyticsInterface.SubCategory.SOCIAL,
            "social_logout",
            source.sourceType.toString().lowercase(),
            null,
            null
        )

        // logOut is called without waiting for a result. The row is refreshed on Main after a
        // fixed 200 ms delay.
        source.logOut(context)

        // GlobalScope ties this coroutine to no presenter lifetime. If unsubscribe runs first, the
        // safe call on view skips the refresh.
        GlobalScope.launch {
            delay(200)
            withContext(Dispatchers.Main) {
                view?.updateAccount(position)
            }
        }
    }

    override fun onTermsSelected() {
        view?.showTermsAndConditions()
    }

    override fun onPrivacySelected() {
        view?.showPrivacyPolicy()
    }

    /**
     * Returns the same list that positions index into, so the adapter's row count matches
     * sources.size.
     */
    override fun getSources(): List<EnumSourceType> = sources

    override fun isLoggedIntoUserAccount(): Boolean {
        // Reports the user-account SDK's login flag. It is separate from the photo-source logins
        // above.
        return userAccountSdk.isLoggedIn
    }
}
