/*
 * Draws one TV server list row as a focusable surface whose click selects that row's server. The
 * row shows as selected only in manual mode when the access state's chosen id matches. It is
 * enabled only if changes are allowed and the server is ready. The click handler is a small
 * callable object that is remembered per callback and server.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.ServerChoice
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState

// Content of one row in the TV server list.
@Composable
internal fun LazyItemScope.TvServersItemContent(
    items: List<ServerChoice>,
    state: VpnState,
    access: AccessState,
    canChange: Boolean,
    onSelect: (ServerChoice) -> Unit,
    colors: ColorScheme,
    latencies: Map<String, ServerLatency>,
    index: Int,
) {
    val server = items[index]
    val selected = state.connectionMode == VpnConnectionMode.MANUAL &&
        access.selectedServer == server.id
    // A server is ready only with the exact readiness string "ready" and at least one protocol; an
    // empty protocol list leaves the row disabled.
    val ready = server.readiness == "ready" &&
        server.protocols.isNotEmpty()
    val enabled = canChange && ready
    // The callback and server are both remember keys, so recompositions reuse one handler until
    // either of them changes.
    val selectServer = remember(onSelect, server) {
        TvServerSelect(onSelect, server)
    }
    TvFocusSurface(
        modifier = Modifier.fillMaxWidth().testTag("tv-server-${server.id}"),
        enabled = enabled,
        onClick = selectServer,
        selected = selected,
        content = TvServerContent(
            selected = selected,
            colors = colors,
            server = server,
            latencies = latencies,
            ready = ready,
        ),
    )
}

/** Reports the whole choice to the row's selection callback. */
private class TvServerSelect(
    private val onSelect: (ServerChoice) -> Unit,
    private val server: ServerChoice,
) : () -> Unit {
    override fun invoke() {
        onSelect(server)
    }
}
