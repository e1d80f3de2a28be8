/*
 * Connection mode label printed by name in events and the report.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticMode { AUTO, MANUAL }
