/*
 * Five connection states recorded in a diagnostic snapshot's status field.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticVpnStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR
}
