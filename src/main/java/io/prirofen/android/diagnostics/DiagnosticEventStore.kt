/*
 * Keeps a small in-memory log of connection events that is limited by count and by age. Both
 * record and snapshot first prune against the same clock, so stale entries are removed on either
 * call. Public access is serialized on the instance lock. Entries stay in arrival order, oldest
 * first.
 */
package io.prirofen.android.diagnostics

/**
 * The default clock is monotonic milliseconds from System.nanoTime, so wall-clock changes do not
 * age entries; a supplied clock replaces it.
 */
internal class DiagnosticEventStore(
    private val clockMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun record(event: ConnectionDiagnosticEvent) {
        val now = clockMillis()
        prune(now)
        // At 32 entries the oldest is dropped before appending, so the size never exceeds
        // MAX_EVENTS.
        if (entries.size == MAX_EVENTS) entries.removeFirst()
        // The attempt is stored clamped to 1..3, so 0 becomes 1 and 5 becomes 3.
        entries.addLast(Entry(now, event.copy(attempt = event.attempt.coerceIn(1, 3))))
    }

    @Synchronized
    fun snapshot(): List<RecordedDiagnosticEvent> {
        val now = clockMillis()
        prune(now)
        // Age is whole seconds capped at 900: an entry stored at 1_000 and read at 61_500 shows
        // 60.
        return entries.map { entry ->
            RecordedDiagnosticEvent(
                ageSeconds = ((now - entry.at).coerceIn(0, MAX_AGE_MILLIS) / 1_000L).toInt(),
                event = entry.event,
            )
        }
    }

    @Synchronized
    fun clear() = entries.clear()

    private fun prune(now: Long) {
        // A clock that went backwards makes every stored age meaningless.
        if (entries.lastOrNull()?.at?.let { it > now } == true) entries.clear()
        // Removes entries from the front only while they are older than 900_000 ms, so an entry
        // exactly 15 minutes old survives.
        while (entries.firstOrNull()?.let { now - it.at > MAX_AGE_MILLIS } == true) entries.removeFirst()
    }

    private data class Entry(val at: Long, val event: ConnectionDiagnosticEvent)

    companion object {
        const val MAX_EVENTS = 32
        const val MAX_AGE_MILLIS = 900_000L
    }
}
