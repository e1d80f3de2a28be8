/*
 * Reasons an event may carry, printed as reason=NAME on that event's line.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticReason {
    HTTPS_UNCONFIRMED,
    CORE_START_FAILED,
    NO_NETWORK,
    NO_READY_PROFILE,
    AUTHORITY_REJECTED,
    TIME_BUDGET,
    CANCELLED,
}
