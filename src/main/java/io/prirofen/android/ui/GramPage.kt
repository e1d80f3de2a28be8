/*
 * Application pages, each with a string key and a display label.
 */
package io.prirofen.android.ui

enum class GramPage(val key: String, val label: String) {
    MAIN("main", "Главная"),
    TARIFFS("tariffs", "Тарифы"),
    SETTINGS("settings", "Настройки"),
}
