/*
 * Builds one JSON runtime config that places up to MAX_AUTO_CANDIDATES distinct profiles behind a
 * random balancer, with the selected profile's outbound listed first. Each profile is normalized
 * through XrayProfiles, reduced to its first outbound and tagged "auto-<index>". The resulting
 * plan later tells which current profiles are still unchanged in it.
 */
package io.prirofen.android.vpn

import org.json.JSONArray
import org.json.JSONObject

// AutoRuntimePlan pairs a runtime config with the profiles it was built from
// and a tag for each connection key.
data class AutoRuntimePlan(
    val config: String,
    val profiles: List<RuntimeConnectionProfile>,
    val tags: Map<ConnectionKey, String>,
) {
    fun tag(key: ConnectionKey): String? = tags[key]

    /**
     * A route passes only if a pooled profile matches its key, json and authority, so an edited
     * profile drops out; output keeps the order of current.
     */
    fun matching(current: List<RuntimeConnectionProfile>): List<RuntimeConnectionProfile> =
        current.filter { route ->
            profiles.any { pooled ->
                pooled.key == route.key && pooled.json == route.json && pooled.authority == route.authority
            }
        }
}

internal fun autoRuntimePlan(
    candidates: List<RuntimeConnectionProfile>,
    selected: ConnectionKey
): AutoRuntimePlan {
    // Truncation happens before the check below, so a selected key past the 24th distinct one
    // makes require throw.
    val unique = candidates.distinctBy { it.key }.take(MAX_AUTO_CANDIDATES)
    require(unique.any { it.key == selected })
    // Tags follow position in unique, not the reordered array: the third distinct key gets
    // "auto-2" even when another key is selected.
    val tags = unique.mapIndexed { index, profile -> profile.key to "auto-$index" }.toMap()
    val outbounds = unique.associate { profile ->
        val original = XrayProfiles.validate(
            profile.name,
            JSONObject(profile.json).let { value ->
                if (value.getJSONArray("outbounds").getJSONObject(0).has("type")) {
                    XrayProfiles.fromLegacy(value)
                } else {
                    value
                }
            },
            false
        ).forTransport(profile.key.transport)
        // Only the first outbound of the normalized config is kept; the tag put below replaces any
        // existing tag.
        val outbound = JSONObject(original).getJSONArray("outbounds").getJSONObject(0)
        profile.key to JSONObject(outbound.toString())
            .put("tag", tags.getValue(profile.key))
    }
    // The selected outbound goes first, then the rest in unique order.
    val array = JSONArray()
        .put(outbounds.getValue(selected))
    unique.filter { it.key != selected }
        .forEach { profile -> array.put(outbounds.getValue(profile.key)) }
    // Its tag lacks the "auto-" prefix, so the balancer never picks it.
    array.put(JSONObject("""{"tag":"dns-out","protocol":"dns","settings":{}}"""))
    // Rules match in order: port 53 from tun must come before the catch-all tun rule, otherwise
    // DNS would go to the balancer.
    val routing = JSONObject(
        """{
        "domainStrategy":"AsIs",
        "rules":[
            {"type":"field","inboundTag":["dns-query"],"balancerTag":"gram-auto"},
            {"type":"field","inboundTag":["tun"],"port":"53","outboundTag":"dns-out"},
            {"type":"field","inboundTag":["tun"],"balancerTag":"gram-auto"}
        ],
        "balancers":[{"tag":"gram-auto","selector":["auto-"],"strategy":{"type":"random"}}]
    }"""
    )
    val configuration = XrayProfiles.base(array).put("routing", routing).toString()
    return AutoRuntimePlan(configuration, unique, tags)
}
