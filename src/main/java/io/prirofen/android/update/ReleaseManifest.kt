/*
 * Validates a JSON release manifest and turns it into an AppRelease for the first supported ABI
 * the device lists. Every structural check throws, either IllegalArgumentException or a
 * JSONException from org.json for bad JSON or missing keys. A valid manifest that is not newer
 * than the installed version, or that needs a higher SDK, returns null instead.
 */
package io.prirofen.android.update

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object ReleaseManifest {
    const val URL = "https://app-updates.example/downloads/android-latest.json"
    const val PACKAGE = "io.prirofen.android"
    const val MAX_MANIFEST_BYTES = 64 * 1024
    const val MAX_APK_BYTES = 512L * 1024L * 1024L

    fun parse(
        json: String,
        installedVersion: Long,
        sdk: Int,
        installedAbis: List<String>,
    ): AppRelease? {
        // Counts UTF-8 bytes, not characters, so Cyrillic notes use roughly two bytes per letter
        // against the 64 KiB limit.
        require(json.toByteArray().size <= MAX_MANIFEST_BYTES)
        val root = JSONObject(json)
        require(root.number("schemaVersion") == 1L)
        require(root.string("packageName") == PACKAGE)
        val version = root.number("versionCode")
        require(version > 0)
        val name = root.string("versionName")
        // Accepts names such as "2.4.1" or "2.4.1-beta.3"; the same name is embedded in the APK
        // path check below.
        require(Regex("""[0-9]+\.[0-9]+\.[0-9]+(?:[.-][A-Za-z0-9]+)*""").matches(name) && name.length <= 64)
        val minSdk = root.number("minSdk")
        require(minSdk in 26..100)
        val notes = if (root.has("notes")) root.string("notes") else ""
        require(notes.length <= 4_000)

        val artifacts = root.getJSONObject("artifacts")
        // Follows the device's ABI order, e.g. ["x86", "arm64-v8a"] with arm64 and x86_64
        // artifacts picks arm64-v8a.
        val abi = installedAbis.firstOrNull {
            it in setOf("arm64-v8a", "x86_64") && artifacts.has(it)
        } ?: throw IllegalArgumentException("No compatible APK")
        val artifact = artifacts.getJSONObject(abi)
        val size = artifact.number("size")
        require(size in 1..MAX_APK_BYTES)
        val sha = artifact.string("sha256").lowercase(Locale.ROOT)
        require(Regex("[a-f0-9]{64}").matches(sha))
        val apkUrl = artifact.string("url")
        val apkUri = URI(apkUrl)
        // Only the exact expected download location is accepted.
        require(
            apkUri.scheme == "https" &&
                apkUri.host == "app-updates.example" &&
                apkUri.port == -1 &&
                apkUri.userInfo == null &&
                apkUri.rawQuery == null &&
                apkUri.rawFragment == null &&
                apkUri.rawPath == "/downloads/app-$name-$abi.apk",
        )
        // Checked only after all validation, so an invalid manifest throws even when no update
        // would be offered.
        if (version <= installedVersion || minSdk > sdk) return null
        return AppRelease(
            versionCode = version,
            versionName = name,
            notes = notes,
            artifact = ApkArtifact(abi, apkUrl, size, sha),
        )
    }

    /**
     * A Double or a quoted number is rejected rather than coerced.
     */
    private fun JSONObject.number(key: String): Long =
        when (val value = get(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("Expected integer")
        }

    /**
     * JSON null comes back from org.json as JSONObject.NULL, which is not a String, so it is
     * rejected too.
     */
    private fun JSONObject.string(key: String): String =
        get(key) as? String ?: throw IllegalArgumentException("Expected string")
}
