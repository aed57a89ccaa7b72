/*
 * Settings screen where the user picks a delivery country, views or clears saved contact details,
 * manages linked photo source accounts, opens the terms and privacy pages and reaches account
 * deletion. onCreate inflates the binding, builds a SettingsPresenter that holds this activity
 * through a WeakReference, then wires the views. The presenter reports back through the
 * SettingsContract.View methods, for example setRegionName and updateAccount. The presenter is
 * subscribed in onResume and unsubscribed in onPause, and regions are fetched again on every
 * resume. Back and up both go through goToAddPhotos, which restarts the first screen only when the
 * presenter reports a country change.
 */
package com.zenvatia.printicularandroid.screen.settings.view

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.core.content.pm.PackageInfoCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivitySettingsBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.PhotoKitActivity
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant
import com.zenvatia.printicularandroid.screen.deleteaccount.view.DeleteAccountActivity
import com.zenvatia.printicularandroid.screen.settings.SettingsContract
import com.zenvatia.printicularandroid.screen.settings.presenter.SettingsPresenter
import com.zenvatia.printicularandroid.model.CategoryFlow
import com.zenvatia.printicularandroid.ui.SettingsItemView
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.configuration.LocalConfigurationSettings
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class SettingsActivity : PhotoKitActivity(), SettingsContract.View, AlwaysReadyActivity {

    private lateinit var binding: ActivitySettingsBinding

    private lateinit var locationItem : SettingsItemView
    private lateinit var detailsItem : SettingsItemView
    private lateinit var deleteAccountItem : SettingsItemView

    private lateinit var detailsLabel : TextView
    private lateinit var linkedAccountsLabel : TextView
    private lateinit var manageAccountLabel : TextView
    private lateinit var deleteAccountLabel : TextView
    private lateinit var termsLabel : TextView
    private lateinit var privacyLabel : TextView

    /**
     * Kept as a field so updateAccount can refresh a single row by position instead of rebinding
     * the whole list.
     */
    private lateinit var accountAdapter: RecyclerView.Adapter<*>

    /**
     * Assigned in initPresenters; any View callback or click that runs before onCreate reaches
     * that call would hit an uninitialized lateinit property.
     */
    internal lateinit var presenter: SettingsContract.Presenter

    private lateinit var imageViewAppIcon : ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Order matters: initViews reads presenter.getSources, binds presenter method references
        // and calls setSavedDetails, all of which need the presenter to exist first.
        initPresenters()
        initViews()
    }

    private fun initPresenters() {
        // LOCAL, WALL_ART and COOKIE_DESIGNS are removed from this list before it reaches the
        // presenter, so they are not offered as linkable accounts.
        val sourceTypes = EnumSourceType.getSourceTypes(context = this)
        sourceTypes.remove(EnumSourceType.LOCAL)
        sourceTypes.remove(EnumSourceType.WALL_ART)
        sourceTypes.remove(EnumSourceType.COOKIE_DESIGNS)

        // Both SDK instances are built from the same private preferences file, and the presenter
        // also shares the tracker and the activity-wide sPrinticularOrder.
        presenter = SettingsPresenter(WeakReference(this),
        tracker,
                PrinticularSDK.shared(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)),
                UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)),
                sPrinticularOrder,
                sourceTypes)
    }

    private fun initViews() {
        val toolbar = binding.layoutToolbar.toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        imageViewAppIcon = binding.ivAppIcon

        locationItem = binding.siLocation
        locationItem.setOnClickListener {
            showLocationPicker()
        }

        linkedAccountsLabel = binding.tvLinkedAccountsTitle
        manageAccountLabel = binding.tvManageAccountTitle
        deleteAccountLabel = binding.tvDeleteAccount
        deleteAccountItem = binding.siDeleteAccount
        // The delete row's start icon uses the unselected colour tint.
        deleteAccountItem.setIconStartTintColor(R.color.colorUnselected)
        deleteAccountItem.setOnClickListener {
            tracker.logEvent(
                AnalyticsInterface.Category.USER_INTERACTION,
                AnalyticsInterface.SubCategory.NAVIGATION,
                "tap_delete_account"
            )
            // The analytics event is logged before navigation, so it is recorded even if the
            // activity start fails.
            startActivity(Intent(this, DeleteAccountActivity::class.java))
        }
        termsLabel = binding.tvTerms
        termsLabel.setOnClickListener {
            tracker.logEvent(
                AnalyticsInterface.Category.USER_INTERACTION,
                AnalyticsInterface.SubCategory.NAVIGATION,
                "tap_terms_and_conditions"
            )
            presenter.onTermsSelected()
        }
        privacyLabel = binding.tvPrivacy
        privacyLabel.setOnClickListener {
            tracker.logEvent(
                AnalyticsInterface.Category.USER_INTERACTION,
                AnalyticsInterface.SubCategory.NAVIGATION,
                "tap_privacy_policy"
            )
            presenter.onPrivacySelected()
        }

        // Hides the linked accounts heading when the presenter has no sources.
        updateLinkedAccountsTitle()
        // The adapter reads the source list captured at this point
        val sources = presenter.getSources()
        // Row binding is delegated to presenter.onBindAccountView and taps to onSourceSelected;
        // later row changes arrive through updateAccount.
        accountAdapter = AccountAdapter(
            linkAction = presenter::onSourceSelected,
            bindAction = presenter::onBindAccountView,
            { sources }
        )
        binding.rvAccounts.adapter = accountAdapter

        setSavedDetails()
        setAppVersion()
        setFullLogo()
    }

    private fun setFullLogo() {
        // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
        // ic_logo_full drawable exists, and the layout's own icon is then kept.
        val identifier = resources.getIdentifier("ic_logo_full", "drawable", packageName)
        if (identifier != 0) {
            imageViewAppIcon.setImageResource(identifier)
        }
    }

    //region Activity lifecycle
    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)

        // getRegions runs in lifecycleScope, so it is cancelled when the activity is destroyed,
        // and it runs again on each resume.
        lifecycleScope.launch {
            presenter.getRegions()
        }
        // Re-evaluated on every resume so the account section follows the current login state.
        updateDeleteAccount()
    }

    override fun onPause() {
        // Unsubscribing before super.onPause stops presenter callbacks while the activity is no
        // longer in the foreground.
        presenter.unsubscribe()
        super.onPause()
    }

    override fun onBackPressed() {
        // super is not called; goToAddPhotos decides whether to restart the flow and always
        // finishes this activity.
        goToAddPhotos()
    }

    override fun onSupportNavigateUp(): Boolean {
        goToAddPhotos()
        // Returning true marks up navigation as handled.
        return true
    }
    //endregion

    //region SettingsContract.View
    override fun setCurrentLocation(location: String) {
        locationItem.setMessage(location)
    }

    override fun setAppVersion() {
        try {
            // If the package lookup throws NameNotFoundException, the trace is printed and the
            // version text is left unchanged.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            // PackageInfoCompat returns the long version code on every API level; a code of 42 is
            // passed to the format string as "42" next to versionName.
            val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            val tvAppVersion = findViewById<TextView>(R.id.tv_app_version)
            // The view is looked up by id and null-checked, so the version is set only when the
            // inflated layout contains tv_app_version.
            if (tvAppVersion != null) {
                tvAppVersion.text = getString(R.string.app_version, versionName, versionCode.toString())
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun setRegionName() {
        var localeRegion: String? = null

        val countriesList = presenter.regions
        if (countriesList != null) {
            // Matches a region whose slug equals the current country's slug; if regions is null or
            // no slug matches, the location row message is set to null.
            val countryName = countriesList.firstOrNull { it.slug == getCurrentCountry().countryInfo.slug }
            localeRegion = countryName?.displayName
        }

        locationItem.setMessage(localeRegion)
    }

    override fun setSavedDetails() {
        // Both lateinit fields are first assigned here, not in initViews, so this method must run
        // before anything else reads them.
        detailsItem = findViewById<SettingsItemView>(R.id.si_details)
        detailsLabel = findViewById<TextView>(R.id.tv_details_title)

        // Logged-in users do not see the saved details row or its heading.
        if (presenter.isLoggedIntoUserAccount()) {
            detailsItem.visibility = View.GONE
            detailsLabel.visibility = View.GONE
        } else {
            detailsItem.visibility = View.VISIBLE
            detailsLabel.visibility = View.VISIBLE
        }

        // This preferences file is separate from the one used by the SDKs in initPresenters.
        val userDetails = getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)

        val userName = userDetails.getString("UserName", null)
        // A missing key or a blank name shows the placeholder title and no clear icon, so there is
        // nothing to delete.
        if (userName.isNullOrBlank()) {
            detailsItem.setTitle(getString(R.string.no_saved_details))
            detailsItem.setIconEnd(null)
        } else {
            detailsItem.setTitle(userName)
            detailsItem.setIconEnd(R.drawable.bg_close_button)
            // The clear icon asks for confirmation before anything is removed.
            detailsItem.setIconEndOnClickListener {
                showDeleteDetailsConfirmation()
            }
        }
    }

    override fun showLocationPicker() {
        // A null region list becomes an empty list, so the picker still opens, with no countries
        // to choose.
        val regions = presenter.regions ?: listOf()

        BottomSheetCountryPicker.newInstance(regions, object : SettingsContract.CountryPickerActions {
            override fun onCountrySelected(country: String) {
                launch {
                    // Runs in a coroutine with the chosen country and the shared order, which the
                    // presenter may update for the new location.
                    presenter.onNewLocationSelected(
                        context = this@SettingsActivity,
                        country,
                        sPrinticularOrder
                    )
                }
            }
        }).show(supportFragmentManager, "CountryPicker")
    }

    override fun showDeleteDetailsConfirmation() {
        MaterialDialog.Builder(this)
                .title(R.string.delete_saved_details_title)
                .content(R.string.delete_saved_details_msg)
                .positiveText(R.string.btn_delete)
                .negativeText(R.string.btn_cancel)
                .onPositive { materialDialog, _ ->
                    val userDetails = getSharedPreferences("com.galvaren.photoprintsplus.userdetails", Context.MODE_PRIVATE)
                    // Clearing the stored details is left to the presenter, which receives the
                    // same preferences file that setSavedDetails reads.
                    presenter.clearSavedDetails(userDetails)
                    materialDialog.dismiss()
                }
                .onNegative { materialDialog, _ ->
                    materialDialog.dismiss()
                }
                .build().show()
    }

    override fun updateAccount(position: Int) {
        // Called by the presenter with the adapter position of the account whose state changed.
        accountAdapter.notifyItemChanged(position)
    }

    override fun showTermsAndConditions() {
        // Both URLs are derived from the current order, so they follow whichever print service the
        // order currently uses.
        val termsUrl = ClientPrintServiceUtils.getTermsUrl(sPrinticularOrder)
        GeneralUtils.viewUri(this, termsUrl)
    }

    override fun showPrivacyPolicy() {
        val privacyUrl = ClientPrintServiceUtils.getPrivacyUrl(sPrinticularOrder)
        GeneralUtils.viewUri(this, privacyUrl)
    }

    override fun showError(message: String) {
        ErrorUtils.displaySnackBar(this, window.decorView, message)
    }

    override fun goToAddPhotos() {
        // If the country is unchanged, only finish runs, which returns to the previous screen.
        if (presenter.countryChanged) {
            // A null printServiceSettings stores false for both delivery and pickup.
            GeneralUtils.setDeliveryOrder(this, sPrinticularOrder.printServiceSettings?.isDeliveryAvailable ?: false)
            GeneralUtils.setPickupOrder(this, sPrinticularOrder.printServiceSettings?.isPickupAvailable ?: false)

            // The stored category is reset to id -1 with the default flow only when the configured
            // category screen variant is NONE.
            if (LocalConfigurationSettings.getDefaultCategoryScreenVariant(this) == CategoryScreenVariant.NONE) {
                GeneralUtils.setSelectedCategoryId(this, -1)
                GeneralUtils.setSelectedCategoryFlow(this, CategoryFlow.DEFAULT)
            }

            // NEW_TASK together with CLEAR_TASK drops the whole back stack, so the first screen
            // starts fresh under the new country.
            launchFirstScreen(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        finish()
    }

    override fun updateDeleteAccount() {
        // The manage and delete account heading, label and row are shown only to logged-in users.
        if (presenter.isLoggedIntoUserAccount()) {
            manageAccountLabel.visibility = View.VISIBLE
            deleteAccountLabel.visibility = View.VISIBLE
            deleteAccountItem.visibility = View.VISIBLE
        } else {
            manageAccountLabel.visibility = View.GONE
            deleteAccountLabel.visibility = View.GONE
            deleteAccountItem.visibility = View.GONE
        }
    }

    override fun updateLinkedAccountsTitle() {
        // Kept in step with the adapter's data source, so the heading disappears when no accounts
        // can be linked.
        if (presenter.getSources().isNotEmpty()) {
            linkedAccountsLabel.visibility = View.VISIBLE
        } else {
            linkedAccountsLabel.visibility = View.GONE
        }
    }
    //endregion

    /**
     * Returns the name of the screen for analytics
     * @return screen name
     */
    override fun getAnalyticsName(): String {
        return "SettingsScreen"
    }
}
