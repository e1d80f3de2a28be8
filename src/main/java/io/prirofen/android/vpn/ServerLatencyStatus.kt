/*
 * Four latency states: unknown, measuring, available and unreachable.
 */
package io.prirofen.android.vpn

enum class ServerLatencyStatus { UNKNOWN, MEASURING, AVAILABLE, UNREACHABLE }
