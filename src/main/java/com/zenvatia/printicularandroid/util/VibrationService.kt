package com.zenvatia.printicularandroid.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

object VibrationService {

    /**
     * Amplitude variable used to control the power of our vibrations.
     */
    private const val AMPLITUDE = 60

    // Duration is the length of time to vibrate in milliseconds.
    private const val DURATION = 50L

    const val GROUP_0 = "0"
    const val GROUP_1 = "1"
    const val GROUP_2 = "2"
    const val GROUP_3 = "3"

    /**
     * Uses the remote settings to determine whether or not a device should vibrate, and if so, emit a single
     * vibration pulse.
     */
    fun vibrateIfRequired(context: Context, group: String) {
        // Remote settings decide per group, and nothing happens when vibration is disabled for it.
        if (FirebaseSettings.isVibrationsEnabled(context, group)) {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // createOneShot needs API 26 and an amplitude from 1 to 255, giving here a 50 ms pulse
            // at 60. vibrate() needs the VIBRATE permission.
            val vibrationEffect = VibrationEffect.createOneShot(DURATION, AMPLITUDE)
            v.vibrate(vibrationEffect)
        }
    }
}
