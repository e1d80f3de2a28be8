/*
 * Pairs an always-on flag with a lockdown flag; either may be null.
 */
package io.prirofen.android.vpn

data class VpnSystemProtection(
    val alwaysOn: Boolean?,
    val lockdownEnabled: Boolean?,
)
