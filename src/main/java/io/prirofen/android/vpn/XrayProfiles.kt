package io.prirofen.android.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads connection profiles and builds the core's configs from them.
 *
 * A profile is an Xray config whose `outbounds` hold one tagged outbound per transport: `vless`
 * with `streamSettings.network` "xhttp" is XHTTP, any other `vless` is VLESS, and `hysteria2` is
 * HYSTERIA2. A VLESS outbound names its server in `settings.vnext[0]`, a Hysteria 2 outbound in
 * `settings.servers[0]`. The tag of the first routing balancer, if any, is the selector tag.
 *
 * The legacy form has a `type` on each outbound (`vless`, `hysteria2` and one `selector`) with
 * `server`, `server_port`, `uuid`, `flow`, `password`, `tls` and `transport`; [fromLegacy] turns it
 * into the Xray form.
 *
 * A bypass profile is the relay's own config, which the bypass core reads; it is kept as it is.
 */
internal object XrayProfiles {
    private const val DEFAULT_SELECTOR_TAG = "proxy"
    private const val BYPASS_TAG = "bypass"

    /**
     * The skeleton around a config's outbounds: the TUN inbound tagged "tun", and the DNS module,
     * whose own queries carry the inbound tag "dns-query".
     */
    private const val BASE = """{
        "log":{"loglevel":"warning"},
        "dns":{"servers":["1.1.1.1","8.8.8.8"],"tag":"dns-query"},
        "inbounds":[{"tag":"tun","protocol":"tun","settings":{"name":"gram0","MTU":1500}}]
    }"""

    /**
     * Throws unless [config] offers at least one transport, each with a tag and a server. With
     * [bypass] the config is a relay config and offers BYPASS alone.
     */
    fun validate(name: String, config: JSONObject, bypass: Boolean): ImportedProfile {
        if (bypass) {
            return ImportedProfile(name, config.toString(), BYPASS_TAG, mapOf(VpnTransport.BYPASS to BYPASS_TAG), VpnTransport.BYPASS)
        }
        val outbounds = config.getJSONArray("outbounds")
        val tags = mutableMapOf<VpnTransport, String>()
        for (index in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(index)
            val transport = transportOf(outbound) ?: continue
            val tag = outbound.getString("tag")
            val server = outbound.getJSONObject("settings")
                .getJSONArray(if (transport == VpnTransport.HYSTERIA2) "servers" else "vnext")
                .getJSONObject(0)
            require(tag.isNotBlank() && server.getString("address").isNotBlank() && server.getInt("port") in 1..65_535)
            // The first outbound of each transport is the one used.
            tags.putIfAbsent(transport, tag)
        }
        if (tags.isEmpty()) throw ProfileException("В файле нет поддерживаемых протоколов.")
        val selector = config.optJSONObject("routing")?.optJSONArray("balancers")?.optJSONObject(0)?.optString("tag")
        return ImportedProfile(name, config.toString(), selector?.ifBlank { null } ?: DEFAULT_SELECTOR_TAG, tags)
    }

    fun fromLegacy(config: JSONObject): JSONObject {
        val legacy = config.getJSONArray("outbounds")
        val outbounds = JSONArray()
        var selector: JSONObject? = null
        for (index in 0 until legacy.length()) {
            val item = legacy.getJSONObject(index)
            val tls = item.optJSONObject("tls") ?: JSONObject()
            val server = JSONObject().put("address", item.optString("server")).put("port", item.optInt("server_port"))
            when (item.getString("type")) {
                "selector" -> selector = JSONObject().put("tag", item.getString("tag")).put("selector", item.getJSONArray("outbounds"))
                "vless" -> {
                    val user = JSONObject().put("id", item.getString("uuid")).put("encryption", "none")
                    item.optString("flow").takeIf { it.isNotEmpty() }?.let { user.put("flow", it) }
                    val transport = item.optJSONObject("transport") ?: JSONObject()
                    val network = transport.optString("type").ifEmpty { "raw" }
                    val stream = JSONObject().put("network", network)
                    if (transport.length() > 1) stream.put("${network}Settings", JSONObject(transport.toString()).apply { remove("type") })
                    val reality = tls.optJSONObject("reality")
                    when {
                        reality?.optBoolean("enabled") == true -> stream.put("security", "reality").put(
                            "realitySettings",
                            JSONObject()
                                .put("serverName", tls.optString("server_name"))
                                .put("publicKey", reality.optString("public_key"))
                                .put("shortId", reality.optString("short_id"))
                                .put("fingerprint", tls.optJSONObject("utls")?.optString("fingerprint")?.ifEmpty { null } ?: "chrome"),
                        )
                        tls.optBoolean("enabled") -> stream.put("security", "tls")
                            .put("tlsSettings", JSONObject().put("serverName", tls.optString("server_name")))
                        else -> stream.put("security", "none")
                    }
                    outbounds.put(
                        JSONObject().put("tag", item.getString("tag")).put("protocol", "vless")
                            .put("settings", JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(user)))))
                            .put("streamSettings", stream),
                    )
                }
                "hysteria2" -> {
                    server.put("password", item.optString("password"))
                    item.optJSONObject("obfs")?.let { server.put("obfs", it) }
                    outbounds.put(
                        JSONObject().put("tag", item.getString("tag")).put("protocol", "hysteria2")
                            .put("settings", JSONObject().put("servers", JSONArray().put(server)))
                            .put("streamSettings", JSONObject().put("security", "tls").put("tlsSettings", JSONObject().put("serverName", tls.optString("server_name")))),
                    )
                }
            }
        }
        val converted = JSONObject().put("outbounds", outbounds)
        selector?.let { converted.put("routing", JSONObject().put("balancers", JSONArray().put(it))) }
        return converted
    }

    /**
     * A full config that sends all traffic through [transport]'s outbound, which comes first, and
     * answers DNS from the TUN through the core's DNS module.
     */
    fun select(config: JSONObject, transport: VpnTransport): String {
        val outbounds = config.getJSONArray("outbounds")
        val outbound = (0 until outbounds.length()).map(outbounds::getJSONObject).first { transportOf(it) == transport }
        val tag = JSONObject.quote(outbound.getString("tag"))
        val routing = JSONObject(
            """{
            "domainStrategy":"AsIs",
            "rules":[
                {"type":"field","inboundTag":["dns-query"],"outboundTag":$tag},
                {"type":"field","inboundTag":["tun"],"port":"53","outboundTag":"dns-out"},
                {"type":"field","inboundTag":["tun"],"outboundTag":$tag}
            ]
        }"""
        )
        val array = JSONArray()
            .put(JSONObject(outbound.toString()))
            .put(JSONObject("""{"tag":"dns-out","protocol":"dns","settings":{}}"""))
        return base(array).put("routing", routing).toString()
    }

    fun base(outbounds: JSONArray): JSONObject = JSONObject(BASE).put("outbounds", outbounds)

    private fun transportOf(outbound: JSONObject): VpnTransport? = when (outbound.optString("protocol")) {
        "vless" -> if (outbound.optJSONObject("streamSettings")?.optString("network") == "xhttp") VpnTransport.XHTTP else VpnTransport.VLESS
        "hysteria2" -> VpnTransport.HYSTERIA2
        else -> null
    }
}
