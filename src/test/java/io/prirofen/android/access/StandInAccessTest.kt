package io.prirofen.android.access

import android.content.Intent
import android.os.Looper
import io.prirofen.stubs.host.HostDevice
import io.prirofen.stubs.servers.StandInServers
import io.prirofen.stubs.servers.StandInServersMBean
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * NativeAccess, the app's one client, against the stand-in servers, as MainActivity drives it. The client
 * lives as long as the JVM, so each test starts from a signed-out client (its own logout) and an empty
 * stand-in, and ends with the client's work settled.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInAccessTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val standins: StandInServersMBean = StandInServers.shared()
    protected val later: String = Instant.now().plusSeconds(30 * 86_400L).toString()
    protected val access get() = NativeAccess.state.value

    @Before
    fun startSignedOut() {
        HostDevice.online()
        NativeAccess.initialize(app)
        NativeAccess.logout()
        settle()
        standins.reset()
    }

    @After
    fun settle() {
        await { !NativeAccess.lock.isLocked && !access.busy }
    }

    /** Runs the main looper, on which the client works, until [check] holds. */
    protected fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            check(System.currentTimeMillis() < end) { "timed out; state: $access" }
            Thread.sleep(20)
        }
    }

    /** The next browser page that the app opened. */
    protected fun browserPage(): String {
        var intent: Intent? = null
        await { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.dataString!!
    }

    /**
     * The sign-in: [start] opens the approval page (by default as the account gate does, with a provider and
     * without activation), the account approves it, and the return link ends it.
     */
    protected fun signIn(account: String, start: () -> Unit = { NativeAccess.loginForApplication(app, false, LoginProvider.GOOGLE) }) {
        start()
        val requestId = browserPage().substringAfter("#connect/")
        standins.approveLogin(requestId, account)
        NativeAccess.handleLoginReturn("prirofen://open?login=return&request_id=$requestId")
        await { access.canOpenApplication }
    }
}
