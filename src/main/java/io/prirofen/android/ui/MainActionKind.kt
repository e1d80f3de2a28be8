/*
 * Kinds of main screen action; only WAIT disables the primary action.
 */
package io.prirofen.android.ui

internal enum class MainActionKind {
    CONNECT,
    DISCONNECT,
    ACCESS,
    SERVERS,
    WAIT,
}
