package io.prirofen.android.vpn

import android.content.Context
import android.system.Os
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/** UID-private JSON: `{"schema":1,"name":"…","json":"…","transport":"VLESS"}`. */
internal class ProfileRepository(context: Context) {
    /**
     * noBackupFilesDir keeps the profile, which holds credentials, out of device backups.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "gram-vpn-profile.json"))

    /** Null when nothing is saved; an unreadable or invalid file throws. */
    @Synchronized
    fun load(): ImportedProfile? {
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        val root = JSONObject(file.readFully().decodeToString())
        require(root.getInt("schema") == 1)
        val saved = root.optString("transport").ifEmpty { null }
        val profile = profile(root.getString("name"), root.getString("json"), saved == VpnTransport.BYPASS.name)
        return profile.copy(selectedTransport = restoreTransportSelection(saved, profile.selectedTransport, profile.transportTags.keys))
    }

    /**
     * Validates and stores the profile. The saved transport is [transport] if the profile offers
     * it, else the profile's default, else its first transport.
     */
    @Synchronized
    fun save(name: String, json: String, transport: VpnTransport? = null): ImportedProfile {
        val profile = profile(name, json, transport == VpnTransport.BYPASS)
        val selected = restoreTransportSelection(transport?.name, profile.selectedTransport, profile.transportTags.keys)
        val bytes = JSONObject()
            .put("schema", 1)
            .put("name", name)
            .put("json", json)
            .put("transport", selected.name)
            .toString()
            .encodeToByteArray()
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            // Owner read/write only (0600), set before any bytes are written.
            Os.fchmod(output.fd, 0b110_000_000)
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            output?.let(file::failWrite)
            throw error
        }
        return profile.copy(selectedTransport = selected)
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    /** The config the core runs for [transport]: the relay config for BYPASS, else an Xray config. */
    fun forConnection(name: String, json: String, transport: VpnTransport): String =
        profile(name, json, transport == VpnTransport.BYPASS).forTransport(transport)

    private fun profile(name: String, json: String, bypass: Boolean): ImportedProfile {
        val config = JSONObject(json)
        val canonical =
            if (!bypass && config.getJSONArray("outbounds").getJSONObject(0).has("type")) XrayProfiles.fromLegacy(config) else config
        // The stored text is kept, so forTransport and the resume binding see the profile as given.
        return XrayProfiles.validate(name, canonical, bypass).copy(json = json)
    }
}
