/*
 * Lists connection lifecycle events: attempts, health checks, network changes, recovery and the
 * two kinds of stop.
 */
package io.prirofen.android.diagnostics

enum class ConnectionEventKind {
    ATTEMPT_STARTED,
    ATTEMPT_FAILED,
    TUNNEL_CONFIRMED,
    HEALTH_CHECK_FAILED,
    NETWORK_LOST,
    NETWORK_CHANGED,
    RECOVERY_STARTED,
    RECOVERY_EXHAUSTED,
    USER_STOP,
    ACCESS_STOP,
}
