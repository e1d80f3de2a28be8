package io.prirofen.android.vpn

import org.json.JSONObject

/** Returns the outbound server endpoint represented by [profile], or `null` if there is none. */
fun serverPingTarget(profile: RuntimeConnectionProfile): ServerPingTarget? = runCatching {
    // Any exception thrown below ends in null through runCatching. A profile without serverId
    // never gets a target.
    val id = profile.key.serverId ?: return null
    // Hysteria2 and Bypass profiles have no ping target.
    if (profile.key.transport in setOf(VpnTransport.HYSTERIA2, VpnTransport.BYPASS)) return null
    // A config whose first outbound has a "type" field goes through XrayProfiles.fromLegacy before
    // validation.
    val rawConfig = JSONObject(profile.json).let { config ->
        val legacy = config.getJSONArray("outbounds").getJSONObject(0).has("type")
        if (legacy) XrayProfiles.fromLegacy(config) else config
    }
    val profileName = profile.name
    val variantConfig = XrayProfiles.validate(profileName, rawConfig, false)
        .forTransport(profile.key.transport)
    // Only the first outbound and its first vnext entry are used. A missing key throws, which
    // gives null.
    val outbound = JSONObject(variantConfig)
        .getJSONArray("outbounds")
        .getJSONObject(0)
    val endpoint = outbound
        .getJSONObject("settings")
        .getJSONArray("vnext")
        .getJSONObject(0)
    val address = endpoint.getString("address")
    val port = endpoint.getInt("port")
    ServerPingTarget(id, address, port)
}.getOrNull()
