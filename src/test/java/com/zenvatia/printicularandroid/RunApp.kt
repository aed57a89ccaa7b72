package com.zenvatia.printicularandroid

import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * The start command (not a test; the name keeps it out of `mvn test`):
 *   mvn -B -ntp test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in, opens the app from its launcher under Robolectric and prints what
 * each screen it reaches shows, until the first screen that waits for the user.
 */
@RunWith(RunApp.Runner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {

    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            init {
                val backend = BackendStub.start()
                System.setProperty("printicular.backend", backend.baseUrl())
                println("backend stand-in: ${backend.baseUrl()}")
            }
        }
    }

    @Test
    fun run() {
        val driver = AppDriver()
        // What androidx.startup does on a device when the manifest's provider is not run here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(driver.app, Configuration.Builder().build())
        val launcher = driver.launch().javaClass
        var screen = 0
        var shown: Any? = null
        var lastTexts = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        driver.runUntil(120_000) {
            val texts = driver.screenTexts()
            val now = System.currentTimeMillis()
            if (texts != lastTexts) {
                lastTexts = texts
                stableSince = now
            }
            val top = driver.top ?: return@runUntil false
            // A screen is reported once what it shows has stayed the same for a second.
            if (now - stableSince < 1_000 || shown === top) return@runUntil false
            shown = top
            screen++
            println("== screen $screen: ${top.javaClass.simpleName} ==")
            texts.forEach { println("  $it") }
            top.javaClass != launcher
        }
    }
}
