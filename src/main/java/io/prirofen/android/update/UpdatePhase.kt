/*
 * Enumerates the eight states the update flow can report.
 */
package io.prirofen.android.update

enum class UpdatePhase {
    HIDDEN,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    VERIFYING,
    ERROR,
    UP_TO_DATE,
}
