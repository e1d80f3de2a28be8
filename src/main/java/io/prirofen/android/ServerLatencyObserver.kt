/*
 * Suspends in the latency monitor's observe call and returns its result.
 */
package io.prirofen.android

import io.prirofen.android.vpn.ServerLatencyMonitor

class ServerLatencyObserver(private val monitor: ServerLatencyMonitor) {
    suspend fun observe() = monitor.observe()
}
