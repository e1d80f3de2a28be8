/*
 * Holds Compose lambdas for the main screen's dialogs: the app title text and button labels. The
 * dismiss button pairs the cancel label with a click that calls
 * NativeAccess.dismissPurchaseLogin().
 */
package io.prirofen.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.prirofen.android.access.NativeAccess

internal val appTitleContent: @Composable () -> Unit = {
    Text(text = "Gram VPN")
}

internal val continueLoginButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Продолжить вход")
}

/**
 * Also passed as the content of dismissPurchaseLoginButton below, so editing it changes that
 * button's label too.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
}

// Dismiss button for the purchase login dialog
internal val dismissPurchaseLoginButton: @Composable () -> Unit = {
    TextButton(onClick = { NativeAccess.dismissPurchaseLogin() }, content = cancelButtonContent)
}

internal val acknowledgeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
}
