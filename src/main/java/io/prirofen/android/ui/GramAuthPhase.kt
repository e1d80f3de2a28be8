/*
 * Login screen phases that GramAccountGate derives from the access state.
 */
package io.prirofen.android.ui

enum class GramAuthPhase {
    RESTORING,
    INITIAL,
    LAUNCHING,
    WAITING,
    ERROR,
}
