package io.prirofen.android.vpn

// AutoRuntimePlan pairs a runtime config with the profiles it was built from
// and a tag for each connection key.
data class AutoRuntimePlan(
    val config: String,
    val profiles: List<RuntimeConnectionProfile>,
    val tags: Map<ConnectionKey, String>,
) {
    fun tag(key: ConnectionKey): String? = tags[key]

    /**
     * A current profile is kept only if its key, json and authority all equal one pooled profile,
     * so a changed config or authority drops it.
     */
    fun matching(current: List<RuntimeConnectionProfile>): List<RuntimeConnectionProfile> =
        current.filter { route ->
            profiles.any { pooled ->
                pooled.key == route.key && pooled.json == route.json && pooled.authority == route.authority
            }
        }
}
