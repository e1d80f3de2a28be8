/*
 * One process-wide store, so events live only in memory for the lifetime of the process.
 */
package io.prirofen.android.diagnostics

object DiagnosticEvents {
    private val store = DiagnosticEventStore()

    fun record(event: ConnectionDiagnosticEvent) = store.record(event)
    fun clear() = store.clear()
    internal fun snapshot(): List<RecordedDiagnosticEvent> = store.snapshot()
}
