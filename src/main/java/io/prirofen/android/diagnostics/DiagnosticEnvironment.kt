/*
 * Connectivity facts for a report; null flags mean the capabilities could not be read.
 */
package io.prirofen.android.diagnostics

data class DiagnosticEnvironment(
    val network: DiagnosticNetwork = DiagnosticNetwork.UNKNOWN,
    val validated: Boolean? = null,
    val captivePortal: Boolean? = null,
    val androidApi: Int = 0,
)
