/*
 * Checks the two link helpers of browser sign-in. loginReturnRequestId pulls the request id out of
 * the app's login return link. applicationApprovalUrl adds provider and return parameters to the
 * portal approval link for one request. Near-miss inputs must give null or throw.
 */
package io.prirofen.android.access

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AccountAccessTest {
    private val id = "0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9"
    private val approval = "https://portal.example/account/#connect/$id"

    @Test
    fun loginReturnLinkGivesItsRequestIdOnlyOnAnExactMatch() {
        // The id is accepted only in lowercase, with no extra parameter, in this parameter order
        // and under the app scheme; each variant below breaks one of these and gives null.
        assertEquals(id, loginReturnRequestId("prirofen://open?login=return&request_id=$id"))
        listOf(
            "prirofen://open?login=return&request_id=${id.uppercase()}",
            "prirofen://open?login=return&request_id=$id&x=1",
            "prirofen://open?request_id=$id&login=return",
            "https://open?login=return&request_id=$id",
        ).forEach { assertNull(it, loginReturnRequestId(it)) }
    }

    @Test
    fun approvalUrlCarriesTheProviderAndTheAndroidReturn() {
        // With no provider and no return flag, the link comes back unchanged. Otherwise a query
        // goes before the fragment, with app_provider first and app_return=android only when
        // returnToAndroid is set.
        assertEquals(approval, applicationApprovalUrl(approval, id))
        assertEquals(
            "https://portal.example/account/?app_provider=telegram&app_return=android#connect/$id",
            applicationApprovalUrl(approval, id, LoginProvider.TELEGRAM, returnToAndroid = true),
        )
        assertEquals(
            "https://portal.example/account/?app_provider=wallet#connect/$id",
            applicationApprovalUrl(approval, id, LoginProvider.WALLET),
        )
    }

    @Test
    fun approvalUrlMustBelongToTheSameRequestOnThePortal() {
        val other = "1f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9"
        // Another request's id, a look-alike host, plain http and an existing query each make the
        // call throw, even with a provider given.
        listOf(
            "https://portal.example/account/#connect/$other",
            "https://portal.example.evil/account/#connect/$id",
            "http://portal.example/account/#connect/$id",
            "https://portal.example/account/?x=1#connect/$id",
        ).forEach { url ->
            assertThrows(url, IllegalArgumentException::class.java) { applicationApprovalUrl(url, id, LoginProvider.GOOGLE) }
        }
    }
}
