/*
 * Four transport values a diagnostic snapshot can name as selected or active.
 */
package io.prirofen.android.diagnostics

enum class DiagnosticTransport {
    XHTTP,
    VLESS,
    HYSTERIA2,
    BYPASS
}
