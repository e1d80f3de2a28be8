/*
 * Describes the main screen's primary button; whether it is enabled follows from its kind.
 */
package io.prirofen.android.ui

internal data class MainPrimaryAction(
    val label: String,
    val kind: MainActionKind,
    val hint: String? = null,
    val serverUnavailable: Boolean = false,
) {
    /**
     * False only for WAIT; every other kind is enabled.
     */
    val enabled: Boolean
        get() = kind != MainActionKind.WAIT
}
