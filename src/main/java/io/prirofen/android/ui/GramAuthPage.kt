/*
 * Draws the sign-in screen with Jetpack Compose. Every view is derived from a GramAuthUiState plus
 * a few flags, and user actions go out only through the callback parameters, so the screen holds
 * no state of its own apart from the remembered QR bitmap. GramAuthPage picks a layout from the
 * window size and font scale and places AuthContent inside it. AuthContent turns the auth phase
 * into a title, a status message and an optional QR code, then hands the buttons to AuthActions.
 * AuthActions shows one provider button per LoginProvider, or a single primary button with a
 * cancel or alternative link.
 */
package io.prirofen.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.prirofen.android.access.LoginProvider
import io.prirofen.android.vpn.VpnStatus

/**
 * Entry point. The callbacks are forwarded unchanged to AuthContent and AuthMaintenance. The
 * disconnect card appears only when onDisconnect is non-null. confirmationRequired changes the
 * wording of the title and the initial message, but not which buttons appear.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
fun GramAuthPage(
    state: GramAuthUiState,
    dark: Boolean,
    onStart: (LoginProvider) -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onUpdates: () -> Unit,
    onLicenses: () -> Unit,
    onDisconnect: (() -> Unit)? = null,
    disconnectLabel: String = "Отключить VPN",
    disconnectEnabled: Boolean = true,
    confirmationRequired: Boolean = false,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme

    // safeDrawingPadding sits after background, so the colour fills behind the system bars while
    // maxWidth and maxHeight inside already exclude the insets.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .safeDrawingPadding()
            .testTag("auth-page"),
        contentAlignment = Alignment.TopCenter,
        propagateMinConstraints = false
    ) {
        // Layout decisions use the user's font scale as well as the size, so large accessibility
        // text moves the screen to roomier layouts.
        val fontScale = LocalDensity.current.fontScale
        // The maintenance links are stacked vertically above font scale 1.5, or above 1.3 on
        // windows narrower than 360dp. For example, 340dp at scale 1.4 stacks them.
        val stackActions = fontScale > 1.5f || (maxWidth < 360.dp && fontScale > 1.3f)
        // Side-by-side needs a wide landscape window with modest text. For example, 800x400dp at
        // scale 1.0 qualifies, while 800x900dp does not because it is not wider than it is tall.
        val sideBySide = maxWidth >= 680.dp && maxWidth > maxHeight && fontScale <= 1.3f
        // The first matching branch wins. A 360x640dp phone at scale 1.0 gets 144dp, and the same
        // phone at scale 1.4 gets 120dp because the font check comes before the height check.
        val graphicSize = when {
            sideBySide -> 240.dp
            fontScale > 1.3f -> 120.dp
            maxHeight < 650.dp -> 144.dp
            else -> 200.dp
        }

        // heightIn(min = maxHeight) comes after verticalScroll, so the column is at least one
        // viewport tall. SpaceBetween then pins the brand to the top and the maintenance links to
        // the bottom, and taller content simply scrolls.
        Column(
            modifier = Modifier
                .widthIn(max = 1080.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = if (sideBySide) 32.dp else 20.dp, vertical = 20.dp)
                .testTag("auth-scroll"),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AuthBrand(Modifier.fillMaxWidth().padding(bottom = 12.dp))
            if (sideBySide) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(32.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weights 1 and 1.25 split the width left after the 32dp gap. For example,
                    // 984dp gives about 437dp to the illustration and 547dp to the content.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        AuthIllustration(graphicSize, dark)
                    }
                    Box(modifier = Modifier.weight(1.25f)) {
                        AuthContent(
                            state = state,
                            confirmationRequired = confirmationRequired,
                            onStart = onStart,
                            onResume = onResume,
                            onCancel = onCancel,
                            onDisconnect = onDisconnect,
                            disconnectLabel = disconnectLabel,
                            disconnectEnabled = disconnectEnabled,
                            onRetry = onRetry
                        )
                    }
                }
            } else {
                // The stacked layout caps content at 520dp so the card does not stretch across
                // wide portrait windows.
                Column(
                    modifier = Modifier
                        .widthIn(max = 520.dp)
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AuthIllustration(graphicSize, dark)
                    AuthContent(
                        state = state,
                        confirmationRequired = confirmationRequired,
                        onStart = onStart,
                        onResume = onResume,
                        onCancel = onCancel,
                        onDisconnect = onDisconnect,
                        disconnectLabel = disconnectLabel,
                        disconnectEnabled = disconnectEnabled,
                        onRetry = onRetry
                    )
                }
            }
            // The maintenance links come last in every layout, so SpaceBetween keeps them at the
            // bottom edge.
            AuthMaintenance(onUpdates, onLicenses, stackActions)
        }
    }
}

/**
 * Centred brand row with the mark and the product name. The minimum height keeps the row at 40dp
 * even when the text is smaller.
 */
@Composable
private fun AuthBrand(modifier: Modifier) {
    Row(
        modifier = modifier
            .heightIn(min = 40.dp)
            .testTag("auth-brand"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        GramMark(Modifier.size(32.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Gram VPN",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 21.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = (-0.4).sp
            )
        )
    }
}

/**
 * Decorative graphic. The size comes from GramAuthPage, and the status is fixed to DISCONNECTED
 * because no connection exists before sign-in.
 */
@Composable
private fun AuthIllustration(size: Dp, dark: Boolean) {
    val primary = MaterialTheme.colorScheme.primary
    Box(modifier = Modifier.size(size).testTag("auth-illustration")) {
        // clearAndSetSemantics with an empty block removes the whole decoration from the
        // accessibility tree. The radial tint is slightly stronger in dark theme, 0.075 against
        // 0.045 alpha.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clearAndSetSemantics { }
                .background(
                    Brush.radialGradient(
                        listOf(
                            primary.copy(alpha = if (dark) 0.075f else 0.045f),
                            Color.Transparent
                        )
                    )
                )
        ) {
            // Both layers fill the same box and are drawn in order, so the globe sits on top of
            // the faded background layer.
            NeuronBackground(
                modifier = Modifier
                    .matchParentSize()
                    .alpha(0.62f),
                primary = primary,
                dark = dark
            )
            ConnectionGlobe(
                modifier = Modifier.matchParentSize(),
                primary = primary,
                status = VpnStatus.DISCONNECTED,
                dark = dark
            )
        }
    }
}

/**
 * Builds the card text from the state and then delegates the buttons. While the state is
 * RESTORING, a spinner replaces the actions entirely.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
private fun AuthContent(
    state: GramAuthUiState,
    confirmationRequired: Boolean,
    onStart: (LoginProvider) -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onDisconnect: (() -> Unit)?,
    disconnectLabel: String,
    disconnectEnabled: Boolean,
    onRetry: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // Above font scale 1.3, the card uses smaller padding and heading sizes so long Russian text
    // still fits.
    val largeText = LocalDensity.current.fontScale > 1.3f
    val restoring = state.phase == GramAuthPhase.RESTORING
    // The QR code appears only while WAITING with a non-blank qrUrl. A blank URL falls back to the
    // browser-confirmation message.
    val showQr = state.phase == GramAuthPhase.WAITING && !state.qrUrl.isNullOrBlank()
    // Title priority is restoring first, then a failed saved-session check, then
    // confirmationRequired, and finally the default. confirmationRequired therefore also changes
    // the title during LAUNCHING, WAITING and a plain ERROR.
    val title = when {
        restoring -> "Проверяем вход"
        state.phase == GramAuthPhase.ERROR && state.retrySavedSession -> "Не удалось проверить вход"
        confirmationRequired -> "Подтвердите вход"
        else -> "Войдите в Gram VPN"
    }
    // The when is exhaustive over GramAuthPhase, so adding a phase will not compile until it gets
    // a message here.
    val message = when (state.phase) {
        GramAuthPhase.RESTORING -> "Проверяем сохранённый аккаунт."
        // A non-blank message from the state overrides the default text. An empty or
        // whitespace-only message is treated as absent.
        GramAuthPhase.INITIAL ->
            state.message?.takeIf { it.isNotBlank() }
                ?: if (confirmationRequired) {
                    "Подтвердите аккаунт, чтобы продолжить пользоваться подпиской."
                } else {
                    "Один аккаунт для подписки и ваших устройств."
                }
        // The null branch covers states that enter LAUNCHING before a provider is recorded, and it
        // keeps this nested when exhaustive.
        GramAuthPhase.LAUNCHING -> when (state.provider) {
            LoginProvider.GOOGLE -> "Открываем Google для подтверждения входа."
            LoginProvider.TELEGRAM -> "Открываем Telegram для подтверждения входа."
            LoginProvider.WALLET -> "Открываем выбор TON-кошелька."
            null -> "Подготавливаем вход."
        }
        GramAuthPhase.WAITING -> {
            if (showQr) {
                "Отсканируйте код телефоном и подтвердите вход."
            } else {
                state.message?.takeIf { it.isNotBlank() }
                    ?: "Подтвердите вход в браузере, затем вернитесь в приложение."
            }
        }
        // The error text is also coloured with colorScheme.error below.
        GramAuthPhase.ERROR ->
            state.message?.takeIf { it.isNotBlank() }
                ?: "Не удалось завершить вход. Попробуйте ещё раз."
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("auth-card"),
            shape = RoundedCornerShape(28.dp),
            color = colorScheme.surface,
            border = BorderStroke(0.5.dp, colorScheme.outline.copy(alpha = 0.65f))
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = if (largeText) 16.dp else 20.dp,
                    vertical = 24.dp
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // heading() lets screen-reader users jump straight to the title.
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("auth-title")
                        .semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = if (largeText) 24.sp else 28.sp,
                        letterSpacing = (-0.65).sp,
                        lineHeight = if (largeText) 30.sp else 34.sp
                    )
                )
                // The polite live region makes screen readers announce each new status message
                // without interrupting current speech.
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("auth-status")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (state.phase == GramAuthPhase.ERROR) colorScheme.error
                    else colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 22.sp)
                )
                // checkNotNull cannot fail here because showQr already requires a non-blank qrUrl.
                if (showQr) AuthQrCode(checkNotNull(state.qrUrl))
                if (restoring) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("auth-restoring"),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }
                } else {
                    AuthActions(state, showQr, onStart, onResume, onCancel, onRetry)
                }
            }
        }

        // The disconnect card renders only when a callback is supplied. disconnectEnabled greys
        // the button out without hiding the card.
        if (onDisconnect != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("auth-vpn-control"),
                shape = RoundedCornerShape(20.dp),
                color = colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Управление текущим подключением",
                        color = colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(
                        onClick = onDisconnect,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("auth-disconnect"),
                        enabled = disconnectEnabled
                    ) {
                        Text(disconnectLabel, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * Decides between provider buttons and one primary button, then adds at most one secondary text
 * link. qrVisible is the showQr value computed in AuthContent.
 */
@Suppress("LongParameterList")
@Composable
private fun AuthActions(
    state: GramAuthUiState,
    qrVisible: Boolean,
    onStart: (LoginProvider) -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val launching = state.phase == GramAuthPhase.LAUNCHING
    // The primary button waits for confirmation only while the QR is shown and the state does not
    // allow resuming. WAITING without a QR leaves the button enabled to resume.
    val waitingConfirm = qrVisible && !state.canResume
    // Provider buttons appear in INITIAL, or in ERROR when resuming is impossible, but never while
    // retrying a saved session. For example, ERROR with canResume false and retrySavedSession
    // false shows the providers again.
    val showProviders = !state.retrySavedSession &&
        (state.phase == GramAuthPhase.INITIAL || (state.phase == GramAuthPhase.ERROR && !state.canResume))

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (showProviders) {
            // One button per enum entry, in declaration order, so adding a LoginProvider adds a
            // button automatically.
            LoginProvider.entries.forEach { provider ->
                AuthProviderButton(provider) { onStart(provider) }
            }
        } else {
            // Branch order matters. LAUNCHING wins over the QR wait, which wins over the
            // saved-session retry label.
            val label = when {
                launching -> "Открываем вход…"
                waitingConfirm -> "Ожидаем подтверждения"
                state.retrySavedSession -> "Повторить проверку"
                else -> "Продолжить вход"
            }
            // The same button either retries the saved-session check or resumes the pending login,
            // chosen by retrySavedSession.
            Button(
                onClick = if (state.retrySavedSession) onRetry else onResume,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .testTag("auth-primary"),
                enabled = !launching && !waitingConfirm,
                shape = RoundedCornerShape(17.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
            ) {
                // The spinner is hidden from accessibility, so the label alone describes the busy
                // state.
                if (launching || waitingConfirm) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(18.dp)
                            .clearAndSetSemantics { },
                        strokeWidth = 2.dp,
                        color = colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // weight with fill = false lets long labels wrap within the remaining width
                // without forcing the text to take all of it.
                Text(
                    label,
                    modifier = Modifier.weight(1f, fill = false),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // A failed saved-session check offers a way out through onCancel under a different label.
        // Otherwise a cancel link appears while a login is running or after a resumable error.
        if (state.phase == GramAuthPhase.ERROR && state.retrySavedSession) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("auth-other-account"),
                content = GramAuthPageSingletons.otherAccountButtonLabel,
            )
        } else if (launching || state.phase == GramAuthPhase.WAITING ||
            (state.phase == GramAuthPhase.ERROR && state.canResume)
        ) {
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("auth-cancel"),
                // A resumable error offers another way in; a running login is cancelled.
                content = if (state.phase == GramAuthPhase.ERROR) GramAuthPageSingletons.otherSignInMethodButtonLabel else { { Text("Отменить вход", textAlign = TextAlign.Center) } },
            )
        }
    }
}

/**
 * Renders one provider button. The container colour, content colour and border each come from an
 * exhaustive when, so a new LoginProvider must be styled here before the code compiles.
 */
@Composable
private fun AuthProviderButton(provider: LoginProvider, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val container = when (provider) {
        LoginProvider.TELEGRAM -> colorScheme.primary
        LoginProvider.GOOGLE -> Color.White
        LoginProvider.WALLET -> colorScheme.surface
    }
    val content = when (provider) {
        LoginProvider.TELEGRAM -> colorScheme.onPrimary
        LoginProvider.GOOGLE -> Color(0xFF1F1F1F)
        LoginProvider.WALLET -> colorScheme.onSurface
    }
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("auth-provider-${provider.wireValue}"),
        shape = RoundedCornerShape(17.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content
        ),
        border = when (provider) {
            LoginProvider.GOOGLE -> BorderStroke(1.dp, Color(0xFFDADCE0))
            LoginProvider.WALLET -> BorderStroke(1.dp, colorScheme.outline)
            LoginProvider.TELEGRAM -> null
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 15.dp)
    ) {
        // The 24dp mark on the left is mirrored by the 24dp spacer at the end, so the weighted
        // text stays centred across the whole button.
        AuthProviderMark(provider = provider, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            text = "Войти через ${provider.displayName}",
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.width(24.dp))
    }
}

/**
 * Renders the URL as a QR code, or an error text when encoding fails.
 */
@Composable
private fun AuthQrCode(url: String) {
    // The bitmap is cached per URL, so recompositions reuse it and only a new URL triggers
    // encoding again.
    val bitmap = remember(url) {
        // Any exception from the length check, the encoder or bitmap creation is caught, and the
        // result becomes null.
        runCatching {
            // Empty URLs and URLs longer than 4096 characters fail this check and fall through to
            // the error text.
            require(url.length in 1..4096)
            val size = 256
            // The encoder returns a 256x256 module matrix that is copied pixel by pixel into the
            // bitmap, black for set bits and white otherwise.
            val matrix = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            val image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    image.setPixel(
                        x,
                        y,
                        if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                    )
                }
            }
            image.asImageBitmap()
        }.getOrNull()
    }
    // A null bitmap means encoding failed, so the user is asked to restart the login.
    if (bitmap == null) {
        Text(
            "Не удалось показать QR-код. Попробуйте начать вход заново.",
            modifier = Modifier.testTag("auth-qr-error"),
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    } else {
        // The white surface and 12dp padding give the code a light margin even in dark theme.
        Surface(
            modifier = Modifier
                .widthIn(max = 240.dp)
                .fillMaxWidth()
                .testTag("auth-qr"),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            // FilterQuality.None keeps module edges sharp when the 256px bitmap is scaled to the
            // surface width of up to 240dp.
            Image(
                bitmap = bitmap,
                contentDescription = "QR-код входа в Gram VPN",
                modifier = Modifier
                    .padding(12.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f),
                filterQuality = FilterQuality.None
            )
        }
    }
}

/**
 * Shows the update and license links in a column or a row, as chosen by GramAuthPage.
 */
@Composable
private fun AuthMaintenance(onUpdates: () -> Unit, onLicenses: () -> Unit, stackActions: Boolean) {
    // Defining the links once as a composable lambda keeps both arrangements identical. Only the
    // container changes between them.
    val links: @Composable () -> Unit = {
        TextButton(
            onClick = onUpdates,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("auth-updates"),
            content = GramAuthPageSingletons.updatesButtonLabel,
        )
        TextButton(
            onClick = onLicenses,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("auth-licenses"),
            content = GramAuthPageSingletons.licensesButtonLabel,
        )
    }
    if (stackActions) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) { links() }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) { links() }
    }
}
