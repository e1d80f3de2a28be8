/*
 * Checks that NativeAccessClient.parseInvitation returns the token only from one exact invitation
 * link form and throws on every variant below. It runs under Robolectric, with the client built
 * with periodicSync = false.
 */
package io.prirofen.android.access

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvitationTest {
    /**
     * Forty-three characters of letters, digits, '_' and '-'. One character fewer, or one fewer
     * plus '=' padding, is refused below.
     */
    private val token = "Abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE"
    private val client = NativeAccessClient(periodicSync = false)

    @Test
    fun invitationLinkGivesItsToken() {
        // Leading spaces and a trailing newline around the link are trimmed before it is matched.
        assertEquals(token, client.parseInvitation(" https://access-portal.example/connect/#invite=$token\n"))
    }

    @Test
    fun anyOtherLinkIsRefused() {
        // Each link breaks one rule: the scheme, the host, user info, an explicit port, a query,
        // the missing trailing slash, the fragment key, the token length, padding, or no token at
        // all.
        listOf(
            "http://access-portal.example/connect/#invite=$token",
            "https://access-portal.example.evil/connect/#invite=$token",
            "https://user@access-portal.example/connect/#invite=$token",
            "https://access-portal.example:443/connect/#invite=$token",
            "https://access-portal.example/connect/?x=1#invite=$token",
            "https://access-portal.example/connect#invite=$token",
            "https://access-portal.example/connect/#token=$token",
            "https://access-portal.example/connect/#invite=${token.dropLast(1)}",
            "https://access-portal.example/connect/#invite=${token.dropLast(1)}=",
            "https://access-portal.example/connect/",
        ).forEach { link ->
            assertThrows(link, Exception::class.java) { client.parseInvitation(link) }
        }
    }
}
