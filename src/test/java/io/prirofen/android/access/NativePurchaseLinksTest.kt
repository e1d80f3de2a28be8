/*
 * Checks NativePurchaseLinks against a fixed now. validPlan accepts only an exact lowercase UUID.
 * checkoutUrl accepts a checkout link only with the service host, a pc1. token of bounded length
 * and an expiry after now and within twenty minutes of it. returnAction reads the app's purchase
 * return link.
 */
package io.prirofen.android.access

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativePurchaseLinksTest {
    private val now = Instant.parse("2025-03-01T10:00:00Z")
    private val checkout = "https://service.example/account/#purchase/pc1.Abc_-9"

    @Test
    fun planIdMustBeALowercaseUuid() {
        assertTrue(NativePurchaseLinks.validPlan("0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9"))
        assertFalse(NativePurchaseLinks.validPlan("0F1E2D3C-4B5A-4978-8695-A4B3C2D1E0F9"))
        assertFalse(NativePurchaseLinks.validPlan("basic"))
        assertFalse(NativePurchaseLinks.validPlan("0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9 "))
    }

    @Test
    fun checkoutUrlNeedsTheServiceHostAShortTokenAndAnExpiryWithinTwentyMinutes() {
        assertEquals(checkout, NativePurchaseLinks.checkoutUrl(checkout, "2025-03-01T10:20:00Z", now))
        // Refused: an expiry equal to now, one second past twenty minutes, text that is not an
        // instant, a look-alike host, a pc2. token, and a token 1,533 characters long after pc1.,
        // one more than the longest accepted below.
        val refused = listOf(
            checkout to "2025-03-01T10:00:00Z",
            checkout to "2025-03-01T10:20:01Z",
            checkout to "tomorrow",
            "https://service.example.evil/account/#purchase/pc1.Abc" to "2025-03-01T10:05:00Z",
            "https://service.example/account/#purchase/pc2.Abc" to "2025-03-01T10:05:00Z",
            "https://service.example/account/#purchase/pc1.${"a".repeat(1_533)}" to "2025-03-01T10:05:00Z",
        )
        // Each failure message is the first 60 characters of the url plus the expiry, so a failing
        // case can be told apart.
        refused.forEach { (url, expiry) ->
            assertThrows(url.take(60) + expiry, Exception::class.java) {
                NativePurchaseLinks.checkoutUrl(url, expiry, now)
            }
        }
        // 1,536 characters including the "pc1." prefix is still accepted.
        val longest = "https://service.example/account/#purchase/pc1.${"a".repeat(1_532)}"
        assertEquals(longest, NativePurchaseLinks.checkoutUrl(longest, "2025-03-01T10:05:00Z", now))
    }

    @Test
    fun onlyTheExactReturnLinkApprovesAPurchase() {
        // The result is true only for purchase=return on its own. Any other purchase value, or an
        // extra parameter, gives false. A link that is not a purchase return under the app scheme
        // gives null.
        assertEquals(true, NativePurchaseLinks.returnAction("prirofen://open?purchase=return"))
        assertEquals(false, NativePurchaseLinks.returnAction("prirofen://open?purchase=cancel"))
        assertEquals(false, NativePurchaseLinks.returnAction("prirofen://open?purchase=return&paid=1"))
        assertNull(NativePurchaseLinks.returnAction("prirofen://open?login=return"))
        assertNull(NativePurchaseLinks.returnAction("https://open?purchase=return"))
    }
}
