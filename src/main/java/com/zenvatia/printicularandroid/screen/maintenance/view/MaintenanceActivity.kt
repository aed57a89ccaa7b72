/*
 * Shows a blocking maintenance screen. Its title and body come from intent extras, and the hero
 * image loads from a raw resource through Coil. While the screen is resumed, the presenter is
 * asked to start a maintenance check through WorkManager, given the view tree's lifecycle owner.
 * `onStop` cancels that work, and the retry button cancels and restarts it. The presenter is
 * subscribed in `onCreate` and again on every `onResume`, and unsubscribed in `onPause`. Back
 * navigation goes ahead only when the presenter's `canEscape` allows it.
 */
package com.zenvatia.printicularandroid.screen.maintenance.view

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.work.WorkManager
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.databinding.ActivityMaintenanceBinding
import com.zenvatia.printicularandroid.model.ApiCallName
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.maintenance.MaintenanceContract
import com.zenvatia.printicularandroid.screen.maintenance.presenter.MaintenancePresenter
import com.zenvatia.printicularandroid.service.workmanger.MaintenanceWorker

class MaintenanceActivity : BaseActivityKotlin(), MaintenanceContract.View,
    AlwaysReadyActivity {
    private lateinit var presenter: MaintenanceContract.Presenter

    private lateinit var titleTextView: TextView
    private lateinit var bodyTextView: TextView
    private lateinit var heroImage: ImageView
    private lateinit var retryButton: Button

    private lateinit var binding: ActivityMaintenanceBinding

    /**
     * Intent extra keys read in `initView`. A missing extra is shown as empty text.
     */
    companion object {
        const val TITLE = "title"
        const val BODY = "body"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMaintenanceBinding.inflate(layoutInflater)
        with(binding) {
            setContentView(root)
        }

        // The presenter must exist before `subscribe`. `initView` needs `binding` already
        // inflated, because it takes its views from it.
        initPresenter()
        initView()
        presenter.subscribe(this)
    }

    override fun onResume() {
        super.onResume()

        // Subscribes again because `onPause` unsubscribes, so each return to the foreground
        // reattaches the view.
        presenter.subscribe(this)

        with(binding.root) {
            // The presenter needs a lifecycle owner. If the root view has none, the error is
            // logged and no check is started.
            val lifecycleOwner = findViewTreeLifecycleOwner()
            if (lifecycleOwner == null) {
                tracker
                    .logError(
                        "maintenance_failed",
                        "Could not get view for maintenance",
                        null,
                        null,
                        null
                    )
            } else {
                val workManager = WorkManager.getInstance(this@MaintenanceActivity)
                presenter.startMaintenanceModeWorker(workManager, lifecycleOwner)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    override fun onStop() {
        super.onStop()

        // Cancels the check whenever the screen stops being visible. `onResume` starts it again.
        with(this) {
            val workManager = WorkManager.getInstance(this)
            MaintenanceWorker.cancelWork(workManager)
        }
    }

    fun initView() {
        with(binding) {
            titleTextView = textViewTitle
            bodyTextView = textViewBody
            heroImage = imageViewCloud
            retryButton = buttonRetry
        }
        // Checks again now: the pending check (waiting out its backoff) is replaced by a new one.
        retryButton.setOnClickListener {
            val workManager = WorkManager.getInstance(this)
            MaintenanceWorker.cancelWork(workManager)
            // Here the activity itself is the lifecycle owner, unlike in `onResume`, which uses
            // the root view's owner.
            presenter.startMaintenanceModeWorker(workManager, this)
        }

        val title = intent.getStringExtra(TITLE)
        setTitleText(title ?: "")

        val body = intent.getStringExtra(BODY)
        setBodyText(body ?: "")

        loadAnimation()
    }

    fun initPresenter() {
        presenter = MaintenancePresenter()
    }

    /**
     * Back is swallowed unless the presenter allows escape. `goBackToPreviousScreen` routes
     * through this same check.
     */
    override fun onBackPressed() {
        if (presenter.canEscape())
            super.onBackPressed()
    }

    override fun showLoading(apiCall: ApiCallName?) {
        showProgressDialog()
    }

    override fun hideLoading() {
        dismissDialog()
    }

    override fun setTitleText(text: String) {
        titleTextView.text = text
    }

    override fun setBodyText(text: String) {
        bodyTextView.text = text
    }

    /**
     * Enqueues the request on Coil's app-wide singleton loader. The call returns at once, and the
     * image appears in `heroImage` when loading finishes.
     */
    override fun loadAnimation() {
        val imageRequest = ImageRequest
            .Builder(heroImage.context)
            .data(R.raw.maintenance)
            .target(heroImage)
            .build()

        SingletonImageLoader.get(heroImage.context).enqueue(imageRequest)

    }

    override fun goBackToPreviousScreen() {
        onBackPressed()
    }

    override fun getAnalyticsName() = "MaintenanceScreen"
}
