/*
 * Lists the icon choices for settings as plain constants with no data.
 */
package io.prirofen.android.ui

enum class SettingsIcon {
    ACCOUNT,
    CONNECTION,
    SHIELD,
    APPS,
    ACCESS,
    APPEARANCE,
    DIAGNOSTICS,
    INFO,
    DOWNLOAD,
    DOCUMENT,
    SERVER,
}
