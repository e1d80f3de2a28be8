/*
 * Access readiness levels that ConnectionDiagnostics.snapshot chooses between in branch order.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticAccess {
    UNKNOWN,
    READY,
    PREPARING,
    CONFIRMATION_REQUIRED,
    SUBSCRIPTION_INACTIVE,
}
