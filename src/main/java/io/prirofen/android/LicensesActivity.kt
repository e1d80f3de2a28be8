/*
 * Shows the bundled open-source notices on a full-screen page styled from the saved appearance
 * preference. onCreate reads the "dark" flag once and uses it for both the system bar style and
 * GramTheme. It then builds a Compose column with a back button, a heading and an embedded
 * ScrollView wrapping a selectable TextView. The notices asset is read whole into memory when that
 * view is created.
 */
package io.prirofen.android

import android.graphics.Color
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.prirofen.android.ui.GramTheme

/**
 * "Открытое ПО" page: shows the bundled open-source notices
 * (assets/open-source-notices.txt) read-only in a scrollable, selectable text view.
 */
class LicensesActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "dark" key defaults to true, so the page opens dark until a preference has
        // been saved.
        val prefs = getSharedPreferences("appearance", MODE_PRIVATE)
        val dark = prefs.getBoolean("dark", true)

        // Status and navigation bars use a transparent scrim styled after the saved theme.
        val barStyle = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                       else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        // Edge-to-edge is enabled before setContent so content draws under the transparent bars;
        // the column's safeDrawing inset padding then keeps its controls clear of them.
        enableEdgeToEdge(statusBarStyle = barStyle, navigationBarStyle = barStyle)

        setContent {
            GramTheme(dark) {
                // Captured as a plain value so the AndroidView factory, which is not a composable
                // scope, can read onSurface.
                val colorScheme = MaterialTheme.colorScheme
                Surface(Modifier.fillMaxSize(), color = colorScheme.background) {
                    // Vertical padding is zero, so the top spacing comes only from the window
                    // insets.
                    Column(
                        Modifier
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(horizontal = 24.dp, vertical = 0.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Back control at the top.
                        TextButton(onClick = { finish() }, content = settingsBackButtonContent)

                        Text("Открытое ПО", style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.height(16.dp))

                        // With no update block, the text and color set by the factory stay as they
                        // were when the view was created. The weight(1f) modifier gives the
                        // ScrollView only the height left below the heading, so long notices
                        // scroll inside it instead of stretching the column. The reader is closed
                        // by use even if reading fails, and the 48-pixel bottom padding keeps the
                        // last line off the bottom edge.
                        AndroidView(
                            factory = { ctx ->
                                val scroll = ScrollView(ctx)
                                val text = TextView(ctx)
                                val noticesText = assets.open("open-source-notices.txt")
                                    .bufferedReader()
                                    .use { it.readText() }
                                text.text = noticesText
                                text.textSize = 14f
                                text.setTextColor(colorScheme.onSurface.toArgb())
                                text.setTextIsSelectable(true)
                                text.setPadding(0, 0, 0, 48)
                                scroll.addView(text)
                                scroll
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        )
                    }
                }
            }
        }
    }
}
