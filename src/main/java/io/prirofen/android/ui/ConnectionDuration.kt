/*
 * Shows a live connection timer in Compose. The composable takes a start time on the
 * elapsed-realtime clock and keeps a remembered "now" value. It refreshes that value about once a
 * second while the lifecycle is at least STARTED, and renders the difference as HH:MM:SS above a
 * label. With a null start the timer shows 00:00:00 in a muted colour and no ticking loop runs.
 * The formatting lives in a separate pure function that needs no Compose state.
 */
package io.prirofen.android.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale

internal fun formatConnectionDuration(elapsedMilliseconds: Long): String {
    // Negative input is clamped to zero, and integer division drops the sub-second part, e.g.
    // 3,725,999 ms becomes 3725 s.
    val seconds = elapsedMilliseconds.coerceAtLeast(0L) / 1000L
    // Hours are not wrapped at 24, so 3725 s prints 01:02:05 and 360,000 s prints 100:00:00;
    // Locale.ROOT keeps the digits ASCII whatever the device locale.
    return String.format(
        Locale.ROOT,
        "%02d:%02d:%02d",
        seconds / 3600L,
        seconds / 60L % 60L,
        seconds % 60L,
    )
}

@Composable
internal fun ConnectionDuration(
    startedAtElapsedRealtime: Long?,
    modifier: Modifier = Modifier,
    label: String = "Время подключения",
    valueStyle: TextStyle? = null,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    labelStyle: TextStyle? = null,
) {
    // Keyed on the start value so a new connection resets "now" to the current clock at once,
    // instead of showing a stale difference until the next tick.
    val nowElapsedRealtime = remember(startedAtElapsedRealtime) {
        mutableLongStateOf(SystemClock.elapsedRealtime())
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts whenever the start time or lifecycle owner changes; with a null start the effect
    // does nothing, so nothing ticks while disconnected.
    LaunchedEffect(startedAtElapsedRealtime, lifecycleOwner) {
        if (startedAtElapsedRealtime != null) {
            // Tick the clock only while the lifecycle is at least STARTED.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    // Writing this state makes the elapsed value below recompose.
                    nowElapsedRealtime.longValue = SystemClock.elapsedRealtime()
                    delay(CONNECTION_DURATION_TICK_MILLISECONDS)
                }
            }
        }
    }

    // A null start gives zero elapsed time.
    val elapsedMilliseconds = startedAtElapsedRealtime
        ?.let { nowElapsedRealtime.longValue - it }
        ?: 0L

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = horizontalAlignment,
    ) {
        Text(
            text = formatConnectionDuration(elapsedMilliseconds),
            modifier = Modifier.testTag("connection-duration"),
            color = if (startedAtElapsedRealtime == null) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onBackground
            },
            style = valueStyle ?: MaterialTheme.typography.headlineSmall.copy(
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Medium,
                fontSize = 30.sp,
                letterSpacing = 1.sp,
            ),
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = labelStyle ?: MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * One second matches the display's smallest unit.
 */
private const val CONNECTION_DURATION_TICK_MILLISECONDS = 1_000L
