/*
 * Reduces the VPN state, access state and current network to a diagnostic snapshot of coarse
 * enums, counts and versions, then renders it with the recorded events into a report. The result
 * of getEnvironment can be passed to createReport. Without it, the report's environment holds only
 * the API level.
 */
package io.prirofen.android.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import io.prirofen.android.BuildConfig
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.canConnectVpn
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnConnectionPhase
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnTransport

object ConnectionDiagnostics {
    /**
     * Each failure path returns a defaulted environment. No active network gives NONE. A missing
     * manager or missing capabilities leaves UNKNOWN with validated and captivePortal null. Any
     * exception thrown while probing falls back through getOrElse to the API level alone.
     */
    fun getEnvironment(context: Context): DiagnosticEnvironment = runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return DiagnosticEnvironment(
            androidApi = Build.VERSION.SDK_INT,
        )
        val network = manager.activeNetwork ?: return DiagnosticEnvironment(
            network = DiagnosticNetwork.NONE,
            androidApi = Build.VERSION.SDK_INT,
        )
        val capabilities = manager.getNetworkCapabilities(network) ?: return DiagnosticEnvironment(
            androidApi = Build.VERSION.SDK_INT,
        )
        DiagnosticEnvironment(
            network = when {
                // Wi-Fi is tested before cellular, so a network reporting both transports is
                // classed as WIFI; anything else, Ethernet for example, becomes OTHER.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> DiagnosticNetwork.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> DiagnosticNetwork.CELLULAR
                else -> DiagnosticNetwork.OTHER
            },
            validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            captivePortal = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            androidApi = Build.VERSION.SDK_INT,
        )
    }.getOrElse {
        DiagnosticEnvironment(androidApi = Build.VERSION.SDK_INT)
    }

    /**
     * Pairs the snapshot with DiagnosticEvents.snapshot() taken at call time; omitting environment
     * leaves network UNKNOWN and both flags null.
     */
    fun createReport(
        state: VpnState,
        access: AccessState,
        environment: DiagnosticEnvironment = DiagnosticEnvironment(androidApi = Build.VERSION.SDK_INT),
    ): DiagnosticReport = renderDiagnosticReport(
        snapshot(state, access, environment),
        DiagnosticEvents.snapshot(),
    )

    internal fun snapshot(
        state: VpnState,
        access: AccessState,
        environment: DiagnosticEnvironment,
    ): DiagnosticSnapshot {
        // Server details are read only for managed devices. Unmanaged devices, or ids missing from
        // the list, give null here and so UNKNOWN countries. The server counts drop to 0 the same
        // way: three servers with two marked "ready" report 2 of 3 only when managed.
        val selected = access.servers.find { it.id == access.selectedServer }.takeIf { access.managedDevice }
        val active = access.servers.find { it.id == state.activeServerId }.takeIf { access.managedDevice }
        // status maps by constant name, so DiagnosticVpnStatus needs a constant for every
        // VpnStatus name, or valueOf throws out of createReport.
        return DiagnosticSnapshot(
            appVersion = BuildConfig.VERSION_NAME,
            appBuild = BuildConfig.VERSION_CODE,
            coreVersion = state.coreVersion,
            environment = environment,
            status = DiagnosticVpnStatus.valueOf(state.status.name),
            phase = when (state.connectionPhase) {
                VpnConnectionPhase.STARTING -> DiagnosticPhase.STARTING
                // Verifying and switching are reported as RECONNECTING; this when has no else, so
                // a new VpnConnectionPhase fails compilation until it is mapped here.
                VpnConnectionPhase.RECONNECTING,
                VpnConnectionPhase.VERIFYING,
                VpnConnectionPhase.SWITCHING,
                -> DiagnosticPhase.RECONNECTING
                VpnConnectionPhase.WAITING_FOR_NETWORK -> DiagnosticPhase.WAITING_FOR_NETWORK
                VpnConnectionPhase.RETRYING -> DiagnosticPhase.RETRYING
            },
            mode = if (state.connectionMode == VpnConnectionMode.AUTO) DiagnosticMode.AUTO else DiagnosticMode.MANUAL,
            selectedTransport = state.selectedTransport.toDiagnosticTransport(),
            activeTransport = state.activeTransport?.toDiagnosticTransport(),
            attemptNumber = state.attemptNumber,
            attemptLimit = state.attemptLimit,
            profile = when {
                // A managed device counts as MANAGED even when a profile name is also set.
                access.managedDevice -> DiagnosticProfile.MANAGED
                state.profileName != null -> DiagnosticProfile.IMPORTED
                else -> DiagnosticProfile.NONE
            },
            access = when {
                // Branch order sets precedence. Renewal beats a blocked subscription. A managed
                // device is READY only when canConnectVpn agrees and is PREPARING otherwise. An
                // unmanaged device with a profile name is READY.
                access.renewalRequired -> DiagnosticAccess.CONFIRMATION_REQUIRED
                access.subscriptionBlocked -> DiagnosticAccess.SUBSCRIPTION_INACTIVE
                access.managedDevice && canConnectVpn(access, state) -> DiagnosticAccess.READY
                access.managedDevice -> DiagnosticAccess.PREPARING
                state.profileName != null -> DiagnosticAccess.READY
                else -> DiagnosticAccess.UNKNOWN
            },
            country = selected?.country?.let(::diagnosticCountry) ?: DiagnosticCountry.UNKNOWN,
            activeCountry = active?.country?.let(::diagnosticCountry) ?: DiagnosticCountry.UNKNOWN,
            readyServers = access.servers.count { it.readiness == "ready" }.takeIf { access.managedDevice } ?: 0,
            totalServers = access.servers.size.takeIf { access.managedDevice } ?: 0,
        )
    }

    /**
     * Explicit mapping, so renaming a VpnTransport constant fails at compile time rather than at
     * runtime.
     */
    private fun VpnTransport.toDiagnosticTransport(): DiagnosticTransport = when (this) {
        VpnTransport.XHTTP -> DiagnosticTransport.XHTTP
        VpnTransport.VLESS -> DiagnosticTransport.VLESS
        VpnTransport.HYSTERIA2 -> DiagnosticTransport.HYSTERIA2
        VpnTransport.BYPASS -> DiagnosticTransport.BYPASS
    }
}
