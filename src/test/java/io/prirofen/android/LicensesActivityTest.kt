/*
 * Checks that tapping the gate's licenses entry starts LicensesActivity, that its view tree holds
 * exactly one text, the bundled open-source-notices.txt asset unchanged, and that its back control
 * finishes it.
 */
package io.prirofen.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.prirofen.stubs.host.HostScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LicensesActivityTest : ActivityTest() {
    /**
     * Depth-first through every ViewGroup, so texts come in tree order; any other view adds
     * nothing.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun licensesFromTheGateShowTheBundledNotices() {
        launch()
        HostScreen.tap("auth-licenses")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LicensesActivity::class.java.name, started.component!!.className)

        // Robolectric only records the started intent, so the activity is built from that intent
        // here to check what it shows.
        val licenses = Robolectric.buildActivity(LicensesActivity::class.java, started).setup().get()
        HostScreen.settle()
        val notices = app.assets.open("open-source-notices.txt").bufferedReader().use { it.readText() }
        assertEquals(listOf(notices), textViews(licenses.window.decorView).map { it.text.toString() })
        HostScreen.tap("← Настройки")
        assertTrue(licenses.isFinishing)
    }
}
