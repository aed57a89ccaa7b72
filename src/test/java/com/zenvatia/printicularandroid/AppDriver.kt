package com.zenvatia.printicularandroid

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Plays the device's part for the app under Robolectric: opens the launcher, starts each activity
 * the app asks for, moves covered and finished activities through their lifecycle, and lets the
 * main looper run while background work (network, Rx, coroutines) goes on. Also reads what a
 * screen shows.
 */
class AppDriver : TestRule {
    val app: Application = ApplicationProvider.getApplicationContext()

    init {
        // Each test (or restart) is a new process: no order and no SDK instances of an earlier test's app.
        PrinticularApplication.restorePrinticularOrder(null)
        for ((type, field) in listOf(PrinticularSDK::class.java to "sPrinticularSDK", UserAccountSdk::class.java to "sdk")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Robolectric empties the main looper between tests. A Compose dispatch that an earlier test's background work
        // posted just then is lost, and Compose's main dispatcher, shared by all tests of the JVM, would wait for it for
        // good (no recomposition after the first frame): its pending work is run now. Frames that the earlier app's
        // compositions still wait for are dropped: a popup left open would otherwise ask for frame after frame.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun member(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        AndroidUiDispatcher::class.java.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(dispatcher)
        (member("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
        member("scheduledFrameDispatch").setBoolean(dispatcher, false)
    }

    /**
     * As a @Rule it closes the app after the test: work the test leaves queued on the main looper would be dropped
     * by Robolectric and can leave Compose's main dispatcher stuck for the next test.
     */
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try {
            base.evaluate()
        } finally {
            closeAll()
        }
    }
    private val stack = ArrayList<ActivityController<out Activity>>()

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Intents for other apps (browser, Custom Tabs, Play Store): kept here, not started. */
    val externalIntents = ArrayList<Intent>()

    /** Starts the app from its launcher, optionally opened with a link. */
    fun launch(link: Uri? = null): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent.setData(link))
    }

    private fun start(intent: Intent): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.asReversed().forEach { close(it) }
            stack.clear()
        }
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, intent).create()
        // An activity that finishes in onCreate (e.g. to restart the app) is not started or resumed, as on a device.
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        stack.lastOrNull()?.let { covered -> if (covered.get().isFinishing) close(covered) else covered.stop() }
        stack.removeAll { it.get().isDestroyed }
        stack += controller
        return controller.get()
    }

    /** Ends every activity still open, as the end of a test should (their scopes are cancelled). */
    fun closeAll() {
        stack.asReversed().forEach { close(it) }
        stack.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Builds the top activity anew, as a configuration change does, with its saved state and view models. */
    fun recreateTop() {
        stack.last().recreate()
    }

    /** pause/stop/destroy as far as the activity has not gone yet */
    private fun close(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        if (activity.isDestroyed) return
        runCatching { controller.pause() }
        runCatching { controller.stop() }
        controller.destroy()
    }

    /** Lets the app run until [done] holds, following the activities it starts and finishes. */
    fun runUntil(timeoutMillis: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            shadowOf(app).nextStartedActivity?.let {
                if (it.component?.packageName == app.packageName) start(it) else externalIntents += it
            }
            val finished = stack.lastOrNull()?.takeIf { it.get().isFinishing }
            if (finished != null) {
                stack.remove(finished)
                deliverResult(finished.get(), stack.lastOrNull()?.get())
                close(finished)
                stack.lastOrNull()?.restart()?.resume()
            }
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out on ${top?.javaClass?.simpleName}: ${screenTexts()}" }
            Thread.sleep(10)
        }
    }

    /** Hands a finished activity's result to the one below, when that one started it for a result. */
    private fun deliverResult(finished: Activity, below: Activity?) {
        if (below == null) return
        val shadow = shadowOf(finished)
        runCatching { shadowOf(below).receiveResult(finished.intent, shadow.resultCode, shadow.resultIntent) }
    }

    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        runUntil(millis + 5_000) { System.currentTimeMillis() >= end }
    }

    fun runUntilShows(text: String, timeoutMillis: Long = 60_000) =
        runUntil(timeoutMillis) { screenTexts().any { it.contains(text) } }

    /** The user picks in the browser that [activity] opened; the stand-in's picker page picks its sample photos. */
    fun pickInBrowser(activity: Activity) {
        runUntil { externalIntents.isNotEmpty() }
        val picker = externalIntents.removeAt(0)
        URL(picker.data.toString()).readBytes()
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
    }

    /** Clicks what shows [text] on the top screen or its dialog: a View or a Compose node. */
    fun click(text: String) {
        val roots = listOfNotNull(dialog()?.window?.decorView, top?.window?.decorView)
        check(roots.any { click(it, text) }) { "nothing shows '$text': ${screenTexts()}" }
    }

    /** Clicks what shows [text] in [view] (e.g. one list row); false when nothing there does. */
    fun click(view: View, text: String): Boolean = when {
        view.visibility != View.VISIBLE -> false
        view is RootForTest -> click(view.semanticsOwner.rootSemanticsNode, text)
        // A list row's text is clicked through the row that listens (e.g. a dialog's list item).
        view is TextView && view.text?.toString() == text ->
            (generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } ?: view).performClick().let { true }
        view is ViewGroup -> (0 until view.childCount).any { click(view.getChildAt(it), text) }
        else -> false
    }

    private fun click(node: SemanticsNode, text: String): Boolean {
        val onClick = node.config.getOrNull(SemanticsActions.OnClick)
        if (onClick != null && node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == text) {
            onClick.action?.invoke()
            return true
        }
        return node.children.any { click(it, text) }
    }

    /** The dialog on top of the screen, if one is showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * What the top screen shows, in order: its texts, buttons as "[text]", then those of an open
     * dialog.
     */
    fun screenTexts(): List<String> {
        val texts = ArrayList<String>()
        top?.window?.decorView?.let { collect(it, texts) }
        dialog()?.window?.decorView?.let { collect(it, texts) }
        return texts
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is RootForTest -> collect(view.semanticsOwner.rootSemanticsNode, texts)
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }?.let {
                texts += if (view is Button || view.isClickable) "[$it]" else it
            }
            is ViewGroup -> for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
        }
    }

    private fun collect(node: SemanticsNode, texts: MutableList<String>) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        if (!text.isNullOrBlank()) {
            texts += if (node.config.getOrNull(SemanticsActions.OnClick) != null) "[$text]" else text
        }
        node.children.forEach { collect(it, texts) }
    }
}
