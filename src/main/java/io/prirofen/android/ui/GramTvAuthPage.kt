/*
 * Renders the television sign-in screen and the payment dialog with Jetpack Compose, both built
 * around a QR code that a phone scans. GramTvAuthPage works out a title, a status line and which
 * actions to show from the phase and flags in GramAuthUiState, and reports every choice back
 * through callbacks instead of changing state itself. Its header and a state-dependent card sit
 * side by side or stacked depending on available width, and one shared FocusRequester moves
 * remote-control focus to the main action whenever the state changes. GramTvCheckoutDialog shows
 * the checkout URL as a QR code next to the server's subscription status and refresh and close
 * buttons. Both use TvAuthQrCode, which turns a string into a bitmap with ZXing and shows an error
 * message when encoding fails.
 */
package io.prirofen.android.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import io.prirofen.android.access.LoginProvider
import io.prirofen.android.access.TvCheckoutHandoff
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Full-screen TV account/authentication page.
 */
@Composable
fun GramTvAuthPage(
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
    modifier: Modifier = Modifier,
) {
    // Shared by whichever button is the main action for the current state; across the branches
    // below it is attached to at most one button at a time.
    val firstActionFocus = remember { FocusRequester() }
    val colors = MaterialTheme.colorScheme
    // The QR code is offered only in WAITING with a non-blank URL, so a URL left over in
    // LAUNCHING, ERROR or any other phase is never shown.
    val qrUrl = state.qrUrl?.takeIf {
        state.phase == GramAuthPhase.WAITING && it.isNotBlank()
    }
    val restoring = state.phase == GramAuthPhase.RESTORING
    val waiting = state.phase == GramAuthPhase.WAITING || state.phase == GramAuthPhase.LAUNCHING
    // Because && binds tighter than ||, this means INITIAL, or ERROR without a resumable flow, and
    // it is always false while a saved session is being retried.
    val showProviders =
        !state.retrySavedSession &&
        (state.phase == GramAuthPhase.INITIAL || state.phase == GramAuthPhase.ERROR && !state.canResume)

    // The first matching case wins, so a RESTORING phase shows its own title even when
    // confirmationRequired is true.
    val title = when {
        restoring -> "Проверяем вход"
        state.retrySavedSession && state.phase == GramAuthPhase.ERROR -> "Не удалось проверить вход"
        confirmationRequired -> "Подтвердите вход"
        qrUrl != null -> "Продолжите на телефоне"
        else -> "Gram VPN на телевизоре"
    }
    // Chosen by phase alone, so confirmationRequired changes the subtitle only in INITIAL.
    val subtitle = when (state.phase) {
        GramAuthPhase.RESTORING -> "Проверяем сохранённый аккаунт и подписку."
        GramAuthPhase.LAUNCHING -> "Подготавливаем QR-код для безопасного входа."
        // WAITING without a usable URL falls back to a plain waiting message; the provider name is
        // appended only when one is set.
        GramAuthPhase.WAITING ->
            if (qrUrl != null)
                "Отсканируйте QR-код камерой телефона и подтвердите вход" +
                    state.provider?.let { " через ${it.displayName}" }.orEmpty() +
                    ". Телевизор продолжит автоматически."
            else "Ожидаем подтверждения входа. Не закрывайте приложение."
        // A blank message is treated like a missing one and replaced by the generic failure text.
        GramAuthPhase.ERROR ->
            state.message?.takeIf(String::isNotBlank)
                ?: "Не удалось завершить вход. Проверьте интернет и повторите попытку."
        GramAuthPhase.INITIAL ->
            if (confirmationRequired)
                "Подтвердите аккаунт с телефона, чтобы продолжить пользоваться подпиской."
            else
                "Выберите способ входа пультом. Затем отсканируйте QR-код телефоном — вводить пароль на телевизоре не нужно."
    }

    // Keyed on the three inputs that decide which button holds firstActionFocus, so focus is
    // requested again whenever that button may have changed.
    LaunchedEffect(state.phase, state.retrySavedSession, state.canResume) {
        // Move D-pad focus to the first action whenever the auth state changes.
        firstActionFocus.requestFocus()
    }
    // Back calls onCancel only while a sign-in is under way or an error can be resumed; in other
    // states the back press is left to other handlers.
    BackHandler(enabled = waiting || state.phase == GramAuthPhase.ERROR && state.canResume, onBack = onCancel)

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(colors.background)
            .safeDrawingPadding()
            .testTag("tv-auth-page"),
    ) {
        // At 720dp or wider the header and card sit side by side; below that they stack.
        val twoColumn = maxWidth >= 720.dp
        // Screens shorter than 500dp get the smaller QR size so the card fits vertically.
        val qrSize = if (maxHeight < 500.dp) 208.dp else 240.dp
        val header: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    title,
                    modifier = Modifier.testTag("tv-auth-title").semantics { heading() },
                    color = colors.onBackground,
                    fontSize = 30.sp,
                    lineHeight = 36.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    subtitle,
                    modifier = Modifier.testTag("tv-auth-status").semantics {
                        // A polite live region makes screen readers announce phase and error text
                        // changes without interrupting.
                        liveRegion = LiveRegionMode.Polite
                    },
                    color = if (state.phase == GramAuthPhase.ERROR) colors.error else colors.onSurfaceVariant,
                    fontSize = 18.sp,
                    lineHeight = 26.sp,
                )
                // Shown for both LAUNCHING and WAITING, with or without a QR code.
                if (waiting) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        Text(
                            if (qrUrl != null) "Ожидаем подтверждения" else "Подождите…",
                            color = colors.onSurfaceVariant,
                            fontSize = 17.sp,
                        )
                    }
                    // While waiting, cancel is the only action in the header, so it receives the
                    // focus.
                    TvActionButton(
                        "Отменить вход",
                        onCancel,
                        Modifier.fillMaxWidth().testTag("tv-auth-cancel"),
                        focusRequester = firstActionFocus,
                    )
                }
                // Rendered only when the caller passes onDisconnect; disconnectEnabled sets its
                // enabled state, and it never takes the initial focus.
                if (onDisconnect != null) {
                    TvActionButton(
                        disconnectLabel,
                        onDisconnect,
                        Modifier.fillMaxWidth().testTag("tv-auth-disconnect"),
                        enabled = disconnectEnabled,
                    )
                }
            }
        }

        val dynamicCard: @Composable () -> Unit = {
            TvInfoCard(Modifier.fillMaxWidth()) {
                // Cases are tested in order: restoring spinner, QR code, provider list, error
                // actions, then a placeholder. The placeholder is what LAUNCHING, WAITING without
                // a URL and INITIAL with retrySavedSession show.
                when {
                    restoring -> Box(
                        Modifier.fillMaxWidth().heightIn(min = 200.dp).testTag("tv-auth-restoring"),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(Modifier.size(36.dp))
                    }
                    qrUrl != null -> Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        TvAuthQrCode(
                            qrUrl,
                            "QR-код для входа",
                            qrSize,
                            Modifier.testTag("tv-auth-qr"),
                        )
                    }
                    showProviders -> {
                        Text(
                            "Войти в аккаунт",
                            color = colors.onSurfaceVariant,
                            fontSize = 18.sp,
                        )
                        // One button per LoginProvider entry in declaration order; only the first
                        // takes the focus, and each test tag carries the provider's wireValue.
                        LoginProvider.entries.forEachIndexed { index, provider ->
                            TvActionButton(
                                "Войти через ${provider.displayName}",
                                { onStart(provider) },
                                Modifier.fillMaxWidth().testTag("tv-auth-provider-${provider.wireValue}"),
                                focusRequester = if (index == 0) firstActionFocus else null,
                            )
                        }
                    }
                    // Reached only for an ERROR where canResume or retrySavedSession is true,
                    // since any other error already matched showProviders.
                    state.phase == GramAuthPhase.ERROR -> {
                        // The same slot either repeats the saved-session check through onRetry or
                        // brings the sign-in code back through onResume.
                        TvActionButton(
                            if (state.retrySavedSession) "Повторить проверку" else "Показать код снова",
                            if (state.retrySavedSession) onRetry else onResume,
                            Modifier.fillMaxWidth().testTag("tv-auth-retry"),
                            focusRequester = firstActionFocus,
                        )
                        // Both labels call onCancel, the same callback the back handler uses.
                        TvActionButton(
                            if (state.retrySavedSession) "Войти в другой аккаунт" else "Другой способ входа",
                            onCancel,
                            Modifier.fillMaxWidth().testTag("tv-auth-other-account"),
                        )
                    }
                    else -> Text(
                        "QR-код появится здесь",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 64.dp),
                        color = colors.onSurfaceVariant,
                        fontSize = 20.sp,
                    )
                }
            }
        }

        // Scrollable so every button stays reachable on short screens; horizontal padding widens
        // in two-column mode.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (twoColumn) 40.dp else 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GramMark(Modifier.size(36.dp))
                Text("Gram VPN", color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Medium)
                Text("TV", color = colors.onSurfaceVariant, fontSize = 16.sp)
            }
            if (twoColumn) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Equal weights give the header and the card half of the remaining width each.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { header() }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { dynamicCard() }
                }
            } else {
                header()
                dynamicCard()
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Takes the focus only while restoring, because then the card shows just a spinner
                // and the header has no focusable action apart from an optional disconnect button.
                TvActionButton(
                    "Обновления",
                    onUpdates,
                    Modifier.weight(1f).testTag("tv-auth-updates"),
                    focusRequester = if (restoring) firstActionFocus else null,
                )
                TvActionButton(
                    "Лицензии",
                    onLicenses,
                    Modifier.weight(1f).testTag("tv-auth-licenses"),
                )
            }
        }
    }
}

/** Large 10-foot checkout/status modal with a payment QR code. */
@Composable
fun GramTvCheckoutDialog(
    handoff: TvCheckoutHandoff,
    busy: Boolean,
    message: String?,
    onRefresh: () -> Unit,
    onDismiss: () -> Unit,
    subscriptionStatus: String = "unknown",
    expiresAt: String? = null,
) {
    // Attached to the close button, so the dialog opens with focus on close rather than on
    // refresh.
    val firstButton = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Runs inside the dialog content so the close button exists when focus is requested; a new
        // checkout URL requests focus again.
        LaunchedEffect(handoff.url) { firstButton.requestFocus() }
        Surface(
            modifier = Modifier
                .padding(32.dp)
                .widthIn(max = 860.dp)
                .fillMaxWidth()
                .testTag("tv-checkout-dialog"),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.background,
        ) {
            BoxWithConstraints {
                // Below 620dp of dialog width the QR code is stacked above the details instead of
                // beside them.
                val twoColumn = maxWidth >= 620.dp
                // Declared as a ColumnScope extension so both layouts can hand it to a Column
                // unchanged. Status strings other than active, expired, none and inactive,
                // including the default unknown, are shown as not yet confirmed.
                val details: @Composable ColumnScope.() -> Unit = {
                    TvSectionTitle(
                        "Оплата на телефоне",
                        "Отсканируйте QR-код, войдите в тот же аккаунт и завершите оплату на сайте Gram VPN.",
                    )
                    Text(
                        "После оплаты нажмите «Обновить подписку». Подписка изменится только после подтверждения сервера.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 17.sp,
                        lineHeight = 24.sp,
                    )
                    val subscriptionLabel = when (subscriptionStatus) {
                        "active" -> "Активна"
                        "expired" -> "Истекла"
                        "none", "inactive" -> "Нет активной подписки"
                        else -> "Пока не подтверждена"
                    }
                    val expiresLabel = remember(expiresAt) {
                        // Instant.parse throws for text that is not an ISO-8601 instant; that is
                        // caught here, so the expiry suffix is left out instead of failing. A null
                        // expiresAt also yields null, and remember(expiresAt) re-parses only when
                        // the value changes.
                        runCatching {
                            expiresAt?.let {
                                // Formats as day.month.year hours:minutes in the device's default
                                // time zone.
                                DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                                    .withZone(ZoneId.systemDefault())
                                    .format(Instant.parse(it))
                            }
                        }.getOrNull()
                    }
                    val expiryText = expiresLabel?.let { ". Срок: $it" }.orEmpty()
                    Text(
                        "Текущая подписка по данным сервера: $subscriptionLabel$expiryText",
                        modifier = Modifier.testTag("tv-checkout-subscription")
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        lineHeight = 24.sp,
                    )
                    message?.takeIf(String::isNotBlank)?.let {
                        // The extra message appears only when non-blank and is announced politely
                        // like the status. The refresh button below is disabled and relabelled
                        // while busy, so onRefresh is not clickable then.
                        Text(
                            it,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 17.sp,
                            lineHeight = 24.sp,
                        )
                    }
                    TvActionButton(
                        if (busy) "Проверяем подписку…" else "Обновить подписку",
                        onRefresh,
                        Modifier.fillMaxWidth().testTag("tv-checkout-refresh"),
                        enabled = !busy,
                    )
                    TvActionButton(
                        "Закрыть",
                        onDismiss,
                        Modifier.fillMaxWidth().testTag("tv-checkout-close"),
                        focusRequester = firstButton,
                    )
                }
                // The wide layout puts a 256dp code beside the details column, which takes the
                // remaining width; the narrow layout stacks a centred 224dp code above it.
                if (twoColumn) {
                    Row(
                        Modifier.verticalScroll(rememberScrollState()).padding(28.dp),
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TvAuthQrCode(
                            handoff.url,
                            "QR-код для оплаты",
                            256.dp,
                            Modifier.testTag("tv-checkout-qr"),
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), content = details)
                    }
                } else {
                    Column(
                        Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        TvAuthQrCode(
                            handoff.url,
                            "QR-код для оплаты",
                            224.dp,
                            Modifier.testTag("tv-checkout-qr"),
                        )
                        details()
                    }
                }
            }
        }
    }
}

/**
 * Encodes the string into a QR bitmap once per distinct url and draws it at the given size, or
 * shows an error text when encoding fails.
 */
@Composable
private fun TvAuthQrCode(
    url: String,
    contentDescription: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // remember(url) keeps encoding and the pixel loop out of recomposition; any exception from
    // encoding or bitmap creation yields null.
    val bitmap = remember(url) {
        runCatching {
            // Requested at 512 by 512 pixels with a margin of 4 modules and UTF-8 text; the bitmap
            // then takes the matrix's own width and height.
            val matrix = MultiFormatWriter().encode(
                url,
                BarcodeFormat.QR_CODE,
                512,
                512,
                mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.CHARACTER_SET to "UTF-8"),
            )
            Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).also { image ->
                val pixels = IntArray(matrix.width * matrix.height)
                // Pixels are row-major: with width 512, index 1030 gives x = 6 and y = 2.
                for (index in pixels.indices) {
                    val x = index % matrix.width
                    val y = index / matrix.width
                    // Set modules become black and unset ones white, independent of the theme.
                    pixels[index] = if (matrix.get(x, y)) AndroidColor.BLACK else AndroidColor.WHITE
                }
                // The stride equals the width because the array holds rows back to back with no
                // gaps.
                image.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
            }.asImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) {
        // FilterQuality.None scales without smoothing so module edges stay sharp; the white
        // background behind the 4dp padding extends the code's white margin on dark screens.
        Image(
            bitmap,
            contentDescription,
            modifier.size(size).background(Color.White).padding(4.dp),
            filterQuality = FilterQuality.None,
        )
    } else {
        // The width is capped at the QR size so the message takes about the same space the code
        // would.
        Text(
            "Не удалось показать QR-код. Отмените действие и попробуйте ещё раз.",
            modifier = modifier.widthIn(max = size),
            color = MaterialTheme.colorScheme.error,
            fontSize = 18.sp,
            lineHeight = 26.sp,
        )
    }
}
