/*
 * Exposes the service's probe for a generation as probeNetwork and returns its result.
 */
package io.prirofen.android.vpn

internal suspend fun PriroFenService.probeNetwork(generation: Long): Boolean = probe(generation)
