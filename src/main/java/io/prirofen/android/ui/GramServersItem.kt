/*
 * Builds one server row for a lazy list from its index, working out selection, enabled state and
 * latency from the shared access state and the latency map.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.prirofen.android.access.AccessState
import io.prirofen.android.access.ServerChoice
import io.prirofen.android.vpn.ServerLatency

@Composable
internal fun LazyItemScope.GramServersItem(items: List<ServerChoice>, automatic: Boolean, access: AccessState, canChange: Boolean, onSelectServer: (String) -> Unit, serverLatencies: Map<String, ServerLatency>, index: Int) {
    val server = items[index]
    // No row shows as selected in automatic mode, even the stored selected server.
    val selected = !automatic && server.id == access.selectedServer
    // A row is clickable only when changes are allowed and readiness is exactly "ready".
    val enabled = canChange && server.readiness == "ready"
    // Keyed on the handler and server, so the click object is rebuilt only when either changes.
    val selectServer = remember(onSelectServer, server) { ServerClick(onSelectServer, server) }
    // Servers without a latency entry get a default ServerLatency().
    val serverLatency = serverLatencies[server.id] ?: ServerLatency()
    GramServerRow(server = server, selected = selected, enabled = enabled, onSelect = selectServer, latency = serverLatency)
}
