/*
 * Carries one connection event: its kind, with defaulted mode, transport, phase, attempt number
 * and reason.
 */
package io.prirofen.android.diagnostics

data class ConnectionDiagnosticEvent(
    val kind: ConnectionEventKind,
    val mode: DiagnosticMode = DiagnosticMode.MANUAL,
    val transport: DiagnosticTransport? = null,
    val phase: DiagnosticPhase = DiagnosticPhase.STARTING,
    val attempt: Int = 1,
    val reason: DiagnosticReason? = null,
)
