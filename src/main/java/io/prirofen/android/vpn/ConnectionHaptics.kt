/*
 * Gates haptic playback for the connection flow behind an enabled predicate and catches any error
 * from it. Confirmation is guarded by a one-way atomic flag, and a disconnect press plays before
 * running its action. The Context constructor binds both to the system haptic setting and the
 * vibrator.
 */
package io.prirofen.android.vpn

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import java.util.concurrent.atomic.AtomicBoolean

/** Plays a haptic confirmation once when connected, and on each disconnect press. */
internal class ConnectionHaptics(
    private val enabled: () -> Boolean,
    private val play: () -> Unit
) {
    private val consumed = AtomicBoolean(false)

    fun confirmed() {
        // Only the first caller, across threads, gets through. The flag stays set even if haptics
        // were off at that moment.
        if (!consumed.compareAndSet(false, true)) return
        playIfEnabled()
    }

    fun disconnectPressed(disconnect: () -> Unit) {
        // Errors here are caught, so disconnect still runs after the feedback.
        playIfEnabled()
        disconnect()
    }

    private fun playIfEnabled() {
        runCatching {
            if (enabled()) play()
        }
    }

    constructor(context: Context) : this(
        enabled = context.applicationContext.let { applicationContext ->
            {
                // Defaults to 1, so a missing setting counts as enabled.
                Settings.System.getInt(
                    applicationContext.contentResolver,
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    1
                ) != 0
            }
        },
        play = context.applicationContext.let { applicationContext ->
            { playConfirmation(applicationContext) }
        }
    )

    private companion object {
        fun playConfirmation(context: Context) {
            // API 31 and up use VibratorManager; if there is no vibrator service, no feedback
            // plays.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            } ?: return
            if (!vibrator.hasVibrator()) return
            // Uses a predefined click from API 29, otherwise a 40 ms one-shot.
            val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            } else {
                VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            // API 33 and up tag the vibration as touch; older levels use sonification attributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(
                    effect,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build()
                )
            }
        }
    }
}
