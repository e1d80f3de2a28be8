/*
 * Draws one TV server row: an icon with the server name and place, plus a status line and a
 * protocol or selection label. TvServerContent wraps the private composable in a BoxScope lambda
 * so callers can pass it as card content. Text colour follows the selected flag. The status comes
 * from the ready flag, the server's readiness and its entry in the latency map keyed by server id.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.prirofen.android.access.ServerChoice
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.ServerLatencyStatus

@Composable
private fun BoxScope.TvServerCard(
    selected: Boolean, colors: ColorScheme, server: ServerChoice, latencies: Map<String, ServerLatency>, ready: Boolean
) {
    // Selected rows use onPrimary instead of onSurface, and secondary lines reuse this colour at
    // lower alpha.
    val color = if (selected) colors.onPrimary else colors.onSurface
    Row(
        Modifier.fillMaxWidth().padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GramIcon(GramIconType.GLOBE, color, Modifier.size(30.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(server.name, color = color, fontSize = 21.sp, fontWeight = FontWeight.Medium)
            // Blank parts are dropped and equal values collapse, so country "X" with city "X"
            // shows just "X", and both blank gives an empty line.
            val place = listOf(server.country, server.city).filter(String::isNotBlank).distinct().joinToString(" · ")
            Text(place, color = color.copy(alpha = .75f), fontSize = 16.sp)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(7.dp)) {
            val latency = latencies[server.id]
            // Branch order matters: readiness is checked before latency, so a server that is not
            // ready never shows a measurement. A ready server with no map entry, or AVAILABLE with
            // a null latencyMs, falls through to the default text.
            val status = when {
                !ready && server.readiness == "preparing" -> "Готовится"
                !ready -> "Недоступен"
                latency?.status == ServerLatencyStatus.AVAILABLE && latency.latencyMs != null -> "${latency.latencyMs} мс"
                latency?.status == ServerLatencyStatus.MEASURING -> "Проверяем…"
                latency?.status == ServerLatencyStatus.UNREACHABLE -> "Нет ответа"
                else -> "Доступен"
            }
            Text(status, color = color, fontSize = 17.sp)
            // On a selected row the protocol list is replaced by a fixed label.
            Text(
                if (selected) "Выбран" else server.protocols.joinToString(" · ") { tvTransportName(it) },
                color = color.copy(alpha = .7f),
                fontSize = 12.sp
            )
        }
    }
}

/** Card content of one TV server row. */
internal fun TvServerContent(
    selected: Boolean,
    colors: ColorScheme,
    server: ServerChoice,
    latencies: Map<String, ServerLatency>,
    ready: Boolean,
): @Composable BoxScope.() -> Unit = { TvServerCard(selected, colors, server, latencies, ready) }
