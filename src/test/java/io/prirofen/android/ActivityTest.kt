package io.prirofen.android

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.prirofen.android.access.StandInAccessTest
import io.prirofen.stubs.host.HostScreen
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * MainActivity as a user and Android drive it, against the stand-in servers: each test starts signed out with an
 * empty stand-in (StandInAccessTest), launches the activity as a launcher or a link would, on a device with
 * animations off, and taps through its screens (HostScreen).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = ActivityTest.PHONE)
abstract class ActivityTest : StandInAccessTest() {
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()

    protected fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)) {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        HostScreen.settle()
    }

    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // The app's singletons keep the application of the test that first started them, so no television
        // configuration is left on it.
        RuntimeEnvironment.setQualifiers(PHONE)
    }

    protected fun shows(tag: String) = HostScreen.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    protected fun text(tag: String) = HostScreen.nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        .config[SemanticsProperties.Text].joinToString("") { it.text }

    /** The gate's sign-in: the account approves the page that the app opened, which returns to the running activity. */
    protected fun signInThroughGate(account: String) {
        HostScreen.tap("auth-provider-google")
        val requestId = browserPage().substringAfter("#connect/")
        standins.approveLogin(requestId, account)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirofen://open?login=return&request_id=$requestId")))
        // With the clock held, the app's poller does not ask again on its own: only the link ends the sign-in.
        await { access.canOpenApplication }
        HostScreen.settle { access.canOpenApplication && !access.busy && shows("bottom-navigation") }
    }

    companion object {
        const val PHONE = "w411dp-h891dp"
    }
}
