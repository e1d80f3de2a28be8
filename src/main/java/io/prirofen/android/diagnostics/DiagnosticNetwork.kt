/*
 * Network type printed in the report, with NONE and UNKNOWN kept as separate values.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticNetwork { NONE, WIFI, CELLULAR, OTHER, UNKNOWN }
