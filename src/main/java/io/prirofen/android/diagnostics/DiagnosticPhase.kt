/*
 * Connection stage labels used in the snapshot and in each recorded event.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticPhase { STARTING, WAITING_FOR_NETWORK, RECONNECTING, RETRYING, NONE }
