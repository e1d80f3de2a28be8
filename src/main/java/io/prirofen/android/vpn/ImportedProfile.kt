/*
 * Keeps an imported profile's raw JSON and transport tags, and derives the config text for one
 * chosen transport.
 */
package io.prirofen.android.vpn

import org.json.JSONObject

data class ImportedProfile(
    val name: String,
    val json: String,
    val selectorTag: String,
    val transportTags: Map<VpnTransport, String>,
    val selectedTransport: VpnTransport = VpnTransport.VLESS
) {
    fun forTransport(transport: VpnTransport): String {
        require(transport in transportTags) { "На этом сервере выбранный протокол недоступен." }
        // BYPASS still needs a transportTags entry to pass the check above, but its JSON comes
        // back unparsed.
        if (transport == VpnTransport.BYPASS) return json
        val root = JSONObject(json)
        // Only the first outbound decides the format.
        val firstOutbound = root.getJSONArray("outbounds").getJSONObject(0)
        // Outbounds carrying a "type" field are in the legacy format and get converted first.
        val canonical = if (firstOutbound.has("type")) XrayProfiles.fromLegacy(root) else root
        return XrayProfiles.select(canonical, transport)
    }
}
