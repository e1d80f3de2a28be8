/*
 * Pairs a connection diagnostic event with its age in whole seconds.
 */
package io.prirofen.android.diagnostics

data class RecordedDiagnosticEvent(
    val ageSeconds: Int,
    val event: ConnectionDiagnosticEvent
)
