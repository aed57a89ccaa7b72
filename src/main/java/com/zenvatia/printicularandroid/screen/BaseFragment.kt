/*
 * Gives the app's fragments a coroutine scope on the main thread, backed by one SupervisorJob that
 * lives as long as the fragment object. The view's end cancels only the running children. Logging
 * goes through the host activity's tracker when there is one, and the network check reads the
 * connectivity service of the given context.
 */
package com.zenvatia.printicularandroid.screen

import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import com.galvaren.printicularsdk.PrinticularSDK
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * Base of the app's fragments: a main-thread coroutine scope whose work ends with the view, the
 * SDK, error logging and a network check.
 */
abstract class BaseFragment : Fragment(), CoroutineScope {

    /**
     * With SupervisorJob, one failing coroutine ends alone and does not cancel its siblings or the
     * scope.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun getSdk(): PrinticularSDK =
        PrinticularSDK.shared(requireContext().getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE))

    /**
     * Null when the fragment has no activity or the activity is not a BaseActivityKotlin; logError
     * then does nothing.
     */
    val tracker: AnalyticsTracker?
        get() = (activity as? BaseActivityKotlin)?.tracker

    fun logError(event: String, pageGroup: String?, pageClass: Any?, errorCode: String?, errorDescription: String?) {
        tracker?.logError(event, pageGroup, pageClass, errorCode, errorDescription)
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        // False when the service is missing, there is no active network or that network is not
        // connected.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the children are cancelled, so the job stays active and coroutines launched for a
        // recreated view still run.
        job.cancelChildren()
    }
}
