package com.zenvatia.printicularandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub
import java.io.File

/**
 * The start command (not a test; the name keeps it out of `mvn test`):
 *   mvn -B -ntp test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in, opens the app from its launcher under Robolectric and prints what
 * each screen it reaches shows, until the first screen that waits for the user. Where this
 * machine has Robolectric's native graphics, a picture of each screen goes to target/screens/.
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
                if (hasNativeGraphics()) System.setProperty("robolectric.graphicsMode", "NATIVE")
            }

            private fun hasNativeGraphics(): Boolean {
                val osName = System.getProperty("os.name").lowercase()
                val os = if (osName.contains("mac")) "mac" else if (osName.contains("win")) "windows" else "linux"
                val arch = when (val a = System.getProperty("os.arch")) { "amd64" -> "x86_64"; "arm64" -> "aarch64"; else -> a }
                return Runner::class.java.classLoader.getResource("native/$os/$arch/") != null
            }
        }
    }

    @Test
    fun run() {
        val driver = AppDriver()
        // What androidx.startup does on a device when the manifest's provider is not run here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(driver.app, Configuration.Builder().build())
        val launcher = driver.launch().javaClass
        val pictures = System.getProperty("robolectric.graphicsMode") == "NATIVE"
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
            if (pictures) savePicture(top.window.decorView, driver.dialog()?.window?.decorView, "%02d-%s".format(screen, top.javaClass.simpleName))
            top.javaClass != launcher
        }
    }

    private fun savePicture(screen: View, dialog: View?, name: String) {
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (dialog != null) {
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: ${file.path})")
    }
}
