/*
 * Icon kinds that are chosen by enum value.
 */
package io.prirofen.android.ui

enum class GramIconType {
    POWER, ADD, SETTINGS, GLOBE, IMPORT, SHIELD, DOWN, UP, CHEVRON_RIGHT, BACK, CHECK
}
