/*
 * Pairs each of the four TV pages with a text label and a GramIconType icon.
 */
package io.prirofen.android.ui

internal enum class TvPage(val label: String, val icon: GramIconType) {
    HOME("Главная", GramIconType.POWER),
    SERVERS("Серверы", GramIconType.GLOBE),
    ACCOUNT("Аккаунт", GramIconType.SHIELD),
    SETTINGS("Настройки", GramIconType.SETTINGS),
}
