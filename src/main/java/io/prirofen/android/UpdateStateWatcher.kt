/*
 * Collects update states with UpdateStateCollector; the Nothing return means it never completes
 * normally.
 */
package io.prirofen.android

class UpdateStateWatcher(private val activity: MainActivity) {
    suspend fun watch(): Nothing = activity.updates.state.collect(UpdateStateCollector(activity))
}
