/*
 * Kind of access profile, printed by name on the report's profile line.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticProfile { NONE, MANAGED, IMPORTED }
