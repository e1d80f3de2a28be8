/*
 * Sets connection timing limits and picks an ordered, duplicate-free list of at most
 * MAX_CONNECTION_ATTEMPTS connection keys to try.
 */
package io.prirofen.android.vpn

internal const val CONNECTION_ATTEMPT_MS = 12_000L
internal const val MAX_CONNECTION_ATTEMPTS = 3
internal const val CONNECTION_BUDGET_MS = 60_000L
internal const val SESSION_HEALTH_INTERVAL_MS = 45_000L
internal const val SESSION_HEALTH_CHECK_MS = 10_000L
internal const val SESSION_HEALTH_CONFIRMATION_DELAY_MS = 1_500L

internal fun connectionAttempts(
    mode: VpnConnectionMode,
    options: List<ConnectionOption>,
    selected: ConnectionKey,
    lastWorking: ConnectionKey? = null,
    current: ConnectionKey? = null,
): List<ConnectionKey> {
    // A key qualifies only if some option lists its server and transport; outside manual mode, its
    // transport must also be automaticEligible.
    fun eligible(
        mode: VpnConnectionMode,
        options: List<ConnectionOption>,
        key: ConnectionKey,
    ): Boolean =
        (mode == VpnConnectionMode.MANUAL || key.transport.automaticEligible()) &&
            options.any { it.serverId == key.serverId && key.transport in it.transports }

    // Manual mode tries only the selected key, and the list is empty if no option offers it.
    if (mode == VpnConnectionMode.MANUAL) return listOf(selected).filter { eligible(mode, options, it) }
    val attempts = buildList {
        current?.let(::add)
        lastWorking?.let(::add)
        add(selected)
        // The leading server's transports come next, in VpnTransport declaration order. The
        // leading server is the current one, else the last working one, else the selected one.
        options.firstOrNull { it.serverId == (current ?: lastWorking ?: selected).serverId }
            ?.let { option ->
                VpnTransport.entries.filter { it in option.transports }
                    .forEach { transport -> add(ConnectionKey(option.serverId, transport)) }
            }
        options.forEach { option ->
            VpnTransport.entries.filter { it in option.transports }
                .forEach { transport -> add(ConnectionKey(option.serverId, transport)) }
        }
    }.filter { eligible(mode, options, it) }
    // Example: if current, lastWorking and selected are three distinct eligible keys, take(3)
    // keeps just those and drops every fallback.
    return attempts.distinct().take(MAX_CONNECTION_ATTEMPTS)
}
