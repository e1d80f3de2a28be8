/*
 * Names each settings destination, with ROOT alongside the individual sections.
 */
package io.prirofen.android.ui

enum class GramSettingsRoute {
    ROOT,
    ACCOUNT,
    CONNECTION,
    PROTOCOL,
    APPEARANCE,
    ACCESS,
    ABOUT,
    UPDATES
}
