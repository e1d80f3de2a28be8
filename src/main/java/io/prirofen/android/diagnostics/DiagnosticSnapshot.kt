/*
 * Immutable data class bundling versions, connection state, transports, attempt counters, profile,
 * access, countries and server counts into one diagnostic record.
 */
package io.prirofen.android.diagnostics

data class DiagnosticSnapshot(
    val appVersion: String,
    val appBuild: Int,
    val coreVersion: String,
    val environment: DiagnosticEnvironment,
    val status: DiagnosticVpnStatus,
    val phase: DiagnosticPhase,
    val mode: DiagnosticMode,
    val selectedTransport: DiagnosticTransport,
    val activeTransport: DiagnosticTransport?,
    val attemptNumber: Int,
    val attemptLimit: Int,
    val profile: DiagnosticProfile,
    val access: DiagnosticAccess,
    val country: DiagnosticCountry,
    val activeCountry: DiagnosticCountry,
    val readyServers: Int,
    val totalServers: Int
)
