/*
 * Server countries a report can name, with UNKNOWN when no server is known.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticCountry {
    NL,
    RO,
    US,
    CA,
    UNKNOWN,
}
