/*
 * Declares an enum with exactly two trigger values, UNREACHABLE and DEGRADED.
 */
package io.prirofen.android.vpn

enum class SmartAutoTrigger {
    UNREACHABLE,

    DEGRADED,
}
