/*
 * Holds fixed text labels as composable lambdas. Each is created once, when the object is first
 * accessed, so screens can pass the same lambda instance into slot parameters on every
 * recomposition instead of building a new one. Lambdas with a RowScope receiver fit row-based
 * content slots such as a Material3 Button's content. The plain composable lambdas fit slots that
 * have no receiver. None of them reads state or parameters, so each always renders the same
 * string.
 */
package io.prirofen.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GramScreenSingletons {
    /**
     * The body never uses the RowScope receiver. It is there only so the lambda's type matches a
     * row-scoped slot, which means it cannot be passed where a plain composable lambda is
     * expected.
     */
    val applyText: @Composable RowScope.() -> Unit = {
        Text("\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c")
    }
    /**
     * This, cancelLoginText and cancelLinkEntryText hold identical strings but are separate instances. Editing
     * one leaves the others unchanged.
     */
    val cancelServerChangeText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }
    /**
     * Has no receiver, so it can be passed to slots typed as a plain composable lambda but not to
     * RowScope ones.
     */
    val reconnectTitle: @Composable () -> Unit = {
        Text("\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c VPN?")
    }
    /**
     * A single Text with no width, line or overflow limits set here, so how a long message wraps
     * depends on the container that hosts it.
     */
    val reconnectMessage: @Composable () -> Unit = {
        Text("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0430 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442 VPN. \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u043c\u043e\u0436\u0435\u0442 \u043d\u0435\u043d\u0430\u0434\u043e\u043b\u0433\u043e \u043f\u0440\u0435\u0440\u0432\u0430\u0442\u044c\u0441\u044f.")
    }
    val cancelLoginText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }
    val loginButton: @Composable RowScope.() -> Unit = {
        Text("\u0412\u043e\u0439\u0442\u0438 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442")
    }
    val activateDeviceText: @Composable RowScope.() -> Unit = {
        Text("\u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u044d\u0442\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e")
    }
    val pasteFromBufferText: @Composable RowScope.() -> Unit = {
        Text("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0438\u0437 \u0431\u0443\u0444\u0435\u0440\u0430")
    }
    val scanQrText: @Composable RowScope.() -> Unit = {
        Text("\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u0442\u044c QR-\u043a\u043e\u0434")
    }
    val pasteLinkText: @Composable RowScope.() -> Unit = {
        Text("\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443")
    }
    val importJsonText: @Composable RowScope.() -> Unit = {
        Text("\u0418\u043c\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c JSON-\u0444\u0430\u0439\u043b")
    }
    val addText: @Composable RowScope.() -> Unit = {
        Text("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c")
    }
    val cancelLinkEntryText: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }
    val connectionLinkTitle: @Composable () -> Unit = {
        Text("\u0421\u0441\u044b\u043b\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f")
    }
    /**
     * The literal is rendered exactly as written; the lambda neither validates nor fills in any
     * link.
     */
    val connectLinkPlaceholder: @Composable () -> Unit = {
        Text("https://service.example/connect/\u2026")
    }
}
