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

/**
 * Shows Google's consent screen when the sign-in for Google Photos needs the user's agreement,
 * and hands back the authorization it ends with. Registered with the screen's lifecycle, so the
 * answer reaches it even when it was recreated meanwhile.
 */
class GooglePhotosLoginObserver(private val registry: ActivityResultRegistry) : DefaultLifecycleObserver {

    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
    private var pending: Pair<Activity, SingleEmitter<AuthorizationResult>>? = null

    override fun onCreate(owner: LifecycleOwner) {
        // Each screen registers its own key, so two photo pages do not take each other's answers.
        launcher = registry.register("$KEY_PREFIX${System.identityHashCode(this)}", owner, ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val (activity, emitter) = pending ?: return@register
            pending = null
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
        pending = activity to emitter
        activity.runOnUiThread { launcher.launch(IntentSenderRequest.Builder(consentIntent).build()) }
    }

    companion object {
        private const val KEY_PREFIX = "google_photos_login_"
    }
}
