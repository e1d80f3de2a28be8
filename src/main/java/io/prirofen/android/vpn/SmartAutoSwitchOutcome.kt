package io.prirofen.android.vpn

/** Result of a replacement connection requested by Smart Auto. */
enum class SmartAutoSwitchOutcome {
    SWITCHED, RESTORED, FAILED, OBSOLETE
}
