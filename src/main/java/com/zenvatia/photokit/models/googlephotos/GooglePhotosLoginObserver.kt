package com.zenvatia.photokit.models.googlephotos

import android.app.Activity
import android.app.PendingIntent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows Google's consent screen when the sign-in for Google Photos needs the user's agreement,
 * and hands back the authorization it ends with. Registered with the screen's lifecycle, so the
 * answer reaches it even when it was recreated meanwhile.
 */
class GooglePhotosLoginObserver(private val registry: ActivityResultRegistry) : DefaultLifecycleObserver {

    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
    private lateinit var key: String

    override fun onCreate(owner: LifecycleOwner) {
        // Each photo page of a screen registers its own key, so two pages do not take each other's
        // answers. The keys are numbered in the order the pages are created, which a recreated
        // screen repeats, so the answer comes back to the same key.
        key = "$KEY_PREFIX${observerCounts.merge(registry, 1, Int::plus)}"
        launcher = registry.register(key, owner, ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val (activity, emitter) = pending.remove(key) ?: return@register
            if (result.resultCode == Activity.RESULT_OK) {
                emitter.onSuccess(Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(result.data))
            } else {
                emitter.onError(IllegalStateException("Google Photos sign-in was cancelled"))
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        launcher = null
    }

    /**
     * Opens the consent screen; the authorization comes once the user has answered.
     */
    fun resolve(activity: Activity, consentIntent: PendingIntent): Single<AuthorizationResult> = Single.create { emitter ->
        val launcher = launcher
        if (launcher == null) {
            emitter.onError(IllegalStateException("The sign-in screen is gone"))
            return@create
        }
        pending[key] = activity to emitter
        activity.runOnUiThread { launcher.launch(IntentSenderRequest.Builder(consentIntent).build()) }
    }

    companion object {
        private const val KEY_PREFIX = "google_photos_login_"
        // Lifecycle callbacks run on the main thread only.
        private val observerCounts = WeakHashMap<ActivityResultRegistry, Int>()

        // Kept past a recreation of the screen, whose sign-in waits for the answer.
        private val pending = ConcurrentHashMap<String, Pair<Activity, SingleEmitter<AuthorizationResult>>>()
    }
}
