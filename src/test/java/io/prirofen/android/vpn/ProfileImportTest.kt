/*
 * Tests VpnRuntime.importProfile, which reads a document Uri holding either profile JSON or an
 * http(s) link whose fragment is base64url profile JSON, then updates VpnRuntime.state and the
 * repository. It also tests how ProfileRepository.forConnection and autoRuntimePlan build runnable
 * configs. The import assertions run in sequence against the shared VpnRuntime state, so each one
 * sees the previous import's result.
 */
package io.prirofen.android.vpn

import android.net.Uri
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileImportTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Two outbounds on one address: VLESS over the xhttp network, which is reported as XHTTP, and
     * hysteria2.
     */
    private val profile = """{"outbounds":[
        {"tag":"x","protocol":"vless","settings":{"vnext":[{"address":"203.0.113.5","port":443,"users":[{"id":"u","encryption":"none"}]}]},
         "streamSettings":{"network":"xhttp","security":"reality"}},
        {"tag":"h","protocol":"hysteria2","settings":{"servers":[{"address":"203.0.113.5","port":8443,"password":"p"}]}}]}"""

    /**
     * A second layout that uses type and server fields, with a selector pointing at one vless
     * outbound. It is reported as VLESS.
     */
    private val legacy = """{"outbounds":[
        {"type":"selector","tag":"proxy","outbounds":["v"]},
        {"type":"vless","tag":"v","server":"203.0.113.7","server_port":443,"uuid":"u","flow":"xtls-rprx-vision",
         "tls":{"enabled":true,"server_name":"example.com","reality":{"enabled":true,"public_key":"k","short_id":"s"}}}]}"""

    /**
     * Writes the text to a cache file so the importer reads a real file Uri.
     */
    private fun document(name: String, text: String): Uri = Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })

    private fun importMessage(name: String, text: String): String? =
        runBlocking { VpnRuntime.importProfile(context, document(name, text)) }.exceptionOrNull()?.message

    @Test
    fun importsAFileOrALinkAndRefusesLargeUnreadableOrUnsupportedFiles() {
        assertEquals(null, importMessage("home.tl", profile))
        assertEquals("home.tl", VpnRuntime.state.value.profileName)
        assertEquals(setOf(VpnTransport.XHTTP, VpnTransport.HYSTERIA2), VpnRuntime.state.value.availableTransports)
        // The profile follows the # as unpadded URL-safe base64.
        val link = "https://service.example/import/#" + Base64.getUrlEncoder().withoutPadding().encodeToString(legacy.toByteArray())
        assertEquals(null, importMessage("link.txt", link))
        assertEquals(setOf(VpnTransport.VLESS), VpnRuntime.state.value.availableTransports)
        // The stored JSON equals the legacy text parsed and reserialized by JSONObject.
        assertEquals(legacy.let(::JSONObject).toString(), VpnRuntime.repository!!.load()!!.json)
        // 4 MiB plus one byte is refused.
        assertEquals("Файл должен быть не больше 4 МБ.", importMessage("big.tl", " ".repeat(4 * 1024 * 1024 + 1)))
        // A bare vless URI is neither a profile file nor a full http(s) link.
        assertEquals("Выберите файл .tl или полную ссылку http(s).", importMessage("notes.tl", "vless://u@host:443"))
        // An outbound of protocol freedom alone has no supported transport.
        assertEquals("В файле нет поддерживаемых протоколов.", importMessage("direct.tl", """{"outbounds":[{"tag":"d","protocol":"freedom"}]}"""))
        // A JSON array of two profiles is refused on import.
        assertEquals("В файле несколько серверов. Авторизуйте VPN, чтобы восстановить его на устройстве.", importMessage("two.tl", "[$profile,$legacy]"))
    }

    @Test
    fun manualConfigRunsTheChosenTransportAndAutoConfigBalancesOverTaggedCandidates() {
        val repository = ProfileRepository(context)
        val manual = JSONObject(repository.forConnection("home", profile, VpnTransport.HYSTERIA2))
        // Manual HYSTERIA2 keeps only outbound h and adds dns-out, plus a tun inbound.
        assertEquals(listOf("h", "dns-out"), manual.getJSONArray("outbounds").let { array -> List(array.length()) { array.getJSONObject(it).getString("tag") } })
        assertEquals("tun", manual.getJSONArray("inbounds").getJSONObject(0).getString("tag"))
        // BYPASS returns the given text untouched.
        assertEquals("""{"relay":1}""", repository.forConnection("relay", """{"relay":1}""", VpnTransport.BYPASS))
        // The profile's VLESS runs over xhttp, so plain VLESS is refused.
        assertThrows(IllegalArgumentException::class.java) { repository.forConnection("home", profile, VpnTransport.VLESS) }

        val a = RuntimeConnectionProfile(ConnectionKey("a", VpnTransport.XHTTP), "A", profile, "authority")
        val b = RuntimeConnectionProfile(ConnectionKey("b", VpnTransport.VLESS), "B", legacy, "authority")
        // The duplicate a is dropped, and tags are numbered by first appearance. The selected key
        // b's outbound goes first.
        val plan = autoRuntimePlan(listOf(a, b, a), b.key)
        assertEquals(mapOf(a.key to "auto-0", b.key to "auto-1"), plan.tags)
        val outbounds = JSONObject(plan.config).getJSONArray("outbounds")
        assertEquals(listOf("auto-1", "auto-0", "dns-out"), List(outbounds.length()) { outbounds.getJSONObject(it).getString("tag") })
        // auto-1 carries b's legacy server, converted to vnext form.
        assertEquals("203.0.113.7", outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertTrue(JSONObject(plan.config).getJSONObject("routing").toString().contains("gram-auto"))
        // A selected key that is not among the candidates is refused.
        assertThrows(IllegalArgumentException::class.java) { autoRuntimePlan(listOf(a), b.key) }
    }
}
