/*
 * Turns a diagnostic snapshot and recorded events into a fixed-format plain-text report with a
 * case code and a UTC timestamp. Free-form values are reduced before printing: versions must match
 * a strict pattern, numbers are clamped and enums are printed by name. The finished text is then
 * checked against a 16 KiB limit. Small helpers handle versions, countries and yes/no/unknown
 * flags.
 */
package io.prirofen.android.diagnostics

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

class DiagnosticReport(
    val caseId: String,
    val createdAt: String,
    val text: String,
)

internal const val DIAGNOSTIC_SCOPE =
    "Снимок состояния и последних проверок. Доступность конкретного аккаунта Google не проверяется."

internal const val DIAGNOSTIC_PRIVACY =
    "Без токенов, конфигураций, адресов сайтов, IP-адресов, данных аккаунта и сырых журналов."

internal const val MAX_REPORT_CHARS = 16 * 1024

/**
 * Accepts only three dot-separated groups of one to three digits, such as 1.12.3; anything else,
 * like 1.2.3-beta or 1.2, becomes unknown.
 */
internal fun diagnosticVersion(value: String): String =
    value.takeIf { it.length <= 11 && Regex("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}").matches(it) } ?: "unknown"

/**
 * Matches trimmed, lowercased input against a few country names and two- or three-letter codes, so
 * " NL " gives NL and any other value gives UNKNOWN.
 */
internal fun diagnosticCountry(value: String): DiagnosticCountry =
    when (value.trim().lowercase(Locale.ROOT)) {
        "netherlands", "the netherlands", "нидерланды", "nl", "nld" -> DiagnosticCountry.NL
        "canada", "канада", "ca", "can" -> DiagnosticCountry.CA
        "romania", "румыния", "ro", "rou" -> DiagnosticCountry.RO
        "united states", "united states of america", "usa", "us", "сша" -> DiagnosticCountry.US
        else -> DiagnosticCountry.UNKNOWN
    }

/**
 * now and id default to the current time and a random UUID; passing them in makes the output
 * repeatable.
 */
internal fun renderDiagnosticReport(
    snapshot: DiagnosticSnapshot,
    events: List<RecordedDiagnosticEvent>,
    now: Instant = Instant.now(),
    id: UUID = UUID.randomUUID(),
): DiagnosticReport {
    // Takes the first 12 hex digits of the UUID and uppercases them: 123e4567-e89b-... gives
    // GV-123E4567E89B.
    val caseId = "GV-" + id.toString().replace("-", "").take(12).uppercase(Locale.ROOT)
    // Instant.toString prints ISO-8601 in UTC with a trailing Z; after truncation it has no
    // fractional seconds.
    val createdAt = now.truncatedTo(ChronoUnit.SECONDS).toString()
    val total = snapshot.totalServers.coerceIn(0, 128)
    // Ready is clamped to the already clamped total, so 5 ready of 3 prints 3/3, and a negative
    // total prints 0/0.
    val ready = snapshot.readyServers.coerceIn(0, total)
    val text = buildString {
        appendLine("Gram VPN — отчёт о подключении")
        appendLine("Формат: 1")
        appendLine("Код обращения: $caseId")
        appendLine("Создан (UTC): $createdAt")
        appendLine(DIAGNOSTIC_SCOPE)
        appendLine()
        appendLine("Приложение: ${diagnosticVersion(snapshot.appVersion)} (${snapshot.appBuild.coerceIn(0, 1_000_000)})")
        appendLine("VPN-ядро: ${diagnosticVersion(snapshot.coreVersion)}")
        // API levels outside 26..100 print as unknown.
        appendLine("Android API: ${snapshot.environment.androidApi.takeIf { it in 26..100 } ?: "unknown"}")
        appendLine("Сеть: ${snapshot.environment.network.name}")
        appendLine("Доступ в интернет по данным Android: ${flag(snapshot.environment.validated)}")
        appendLine("Вход в сеть по данным Android: ${flag(snapshot.environment.captivePortal)}")
        appendLine("VPN: ${snapshot.status.name}")
        appendLine("Этап: ${snapshot.phase.name}")
        appendLine("Режим: ${snapshot.mode.name}")
        appendLine("Выбранный протокол: ${snapshot.selectedTransport.name}")
        appendLine("Используемый протокол: ${(snapshot.activeTransport?.name ?: "NONE")}")
        appendLine("Попытка подключения: ${snapshot.attemptNumber.coerceIn(0, 3)}/${snapshot.attemptLimit.coerceIn(0, 3)}")
        appendLine("Тип доступа: ${snapshot.profile.name}")
        appendLine("Готовность доступа: ${snapshot.access.name}")
        appendLine("Страна выбранного сервера: ${snapshot.country.name}")
        appendLine("Страна используемого сервера: ${snapshot.activeCountry.name}")
        appendLine("Готово серверов: $ready/$total")
        appendLine()
        appendLine("Последние проверки и события (не более 15 минут):")
        // The empty-list notice is written, and the loop below then adds nothing.
        if (events.isEmpty()) appendLine("Нет сохранённых событий в этом запуске приложения.")
        // Keeps the newest events.
        events.takeLast(DiagnosticEventStore.MAX_EVENTS).forEach { recorded ->
            val event = recorded.event
            // Each event becomes one line: the negated age in seconds capped at 900, the kind,
            // mode, transport or NONE, phase and attempt clamped to 1..3, e.g. -42s then the kind,
            // with reason= only when set.
            append("-${recorded.ageSeconds.coerceIn(0, 900)}s ${event.kind.name}")
            append(" mode=${event.mode.name} transport=${event.transport?.name ?: "NONE"}")
            append(" phase=${event.phase.name} attempt=${event.attempt.coerceIn(1, 3)}")
            event.reason?.let { append(" reason=${it.name}") }
            appendLine()
        }
        appendLine()
        appendLine(DIAGNOSTIC_PRIVACY)
        appendLine("События хранятся только в памяти приложения. Отправка выполняется по вашему выбору.")
    }
    // Throws IllegalStateException if the text exceeds 16 384 chars; the 32-event cap and the
    // clamped fields are what keep the text bounded.
    check(text.length <= MAX_REPORT_CHARS)
    return DiagnosticReport(caseId = caseId, createdAt = createdAt, text = text)
}

/**
 * Null prints UNKNOWN, kept distinct from NO.
 */
private fun flag(value: Boolean?): String = when (value) {
    true -> "YES"
    false -> "NO"
    null -> "UNKNOWN"
}
