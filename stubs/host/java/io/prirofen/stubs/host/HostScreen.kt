// The host's part of using the app's screens under Robolectric: runs the main looper and the services the app
// started (HostDevice.await), finds what is on screen in every window (the activity's and each dialog's) through
// Compose's semantics, taps it as a user would, and draws the windows into a screenshot.
package io.prirofen.stubs.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
object HostScreen {
    /** Runs the main looper and the services the app started until the condition holds. */
    fun settle(condition: () -> Boolean = { true }) = HostDevice.await { condition() }

    /** The page that the app opened in a browser. */
    fun browser(): String {
        var page: Intent? = null
        settle { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { page = it } != null && page!!.action == Intent.ACTION_VIEW }
        println("Browser: ${page!!.dataString}")
        return page!!.dataString!!
    }

    fun tap(target: String) {
        settle()
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == target }
            ?: nodes().first { target in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }
        val clickable = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        println("Tap: $target")
        clickable.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Every window of the app: the activity's and each dialog's. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> = windows().flatMap(::roots).flatMap { root ->
        root.measureAndLayoutForTest()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    fun texts(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } }

    /** Draws every window of the app, each at its place on screen, into a PNG file. */
    fun shot(activity: Activity, file: File) {
        settle()
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows()) {
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
