/*
 * Builds the Android TV Compose pages for servers, account and settings, plus a dialog that shows
 * a sign-in or renewal link as a QR code. Each page is stateless: it renders the VpnState and
 * AccessState it is given and reports user choices through callbacks. The caller owns the state
 * and decides whether changes are allowed through the canChange flag. The QR dialog encodes its
 * URL once per URL, shows a fallback message if encoding fails, and moves focus to its cancel
 * button when it opens.
 */
package io.prirofen.android.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.prirofen.android.access.AccessState
import io.prirofen.android.access.ServerChoice
import io.prirofen.android.vpn.ServerLatency
import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnTransport
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Lists the automatic option first, then one tile per server in access.servers; when canChange is
 * false the tiles are drawn but selection is blocked, and the subtitle tells the user to
 * disconnect first.
 */
@Composable
fun TvServers(
    state: VpnState,
    access: AccessState,
    canChange: Boolean,
    latencies: Map<String, ServerLatency>,
    onSelect: (String) -> Unit,
    onAutomatic: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        TvSectionTitle(
            "Выберите локацию.",
            if (canChange) "Выберите сервер и вернитесь к просмотру." else "Чтобы сменить сервер, сначала отключите VPN."
        )
        // weight(1f) gives the list the height left under the title, so it scrolls inside the page
        // instead of pushing the page past the screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag("tv-server-list"),
            contentPadding = PaddingValues(5.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The fixed key "automatic" keeps this tile's identity stable even when the server
            // list below it changes.
            item("automatic") {
                // The third argument passes canChange to the surface and the fourth passes whether
                // AUTO mode is active, which also picks the text colour below.
                TvFocusSurface(
                    onAutomatic,
                    Modifier.fillMaxWidth(),
                    canChange,
                    state.connectionMode == VpnConnectionMode.AUTO,
                ) {
                    // Text uses onPrimary while AUTO is active and onSurface otherwise, so it
                    // stays readable on whichever background the surface draws for that state.
                    val foreground = if (state.connectionMode == VpnConnectionMode.AUTO) colors.onPrimary else colors.onSurface
                    Column(
                        Modifier.fillMaxWidth().padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        Text("Автоматически", color = foreground, fontSize = 21.sp, fontWeight = FontWeight.Medium)
                        Text(
                            "PriroFen проверит доступные маршруты и выберет подключение.",
                            color = foreground.copy(alpha = 0.8f),
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    }
                }
            }
            // With no servers the card explains that servers appear after access is activated,
            // while the automatic tile above stays on screen.
            if (access.servers.isEmpty()) {
                item {
                    TvInfoCard(Modifier.fillMaxWidth()) {
                        Text("Серверы появятся после активации доступа", color = colors.onSurface, fontSize = 21.sp)
                        Text("Проверьте подписку в разделе «Аккаунт».", color = colors.onSurfaceVariant, fontSize = 18.sp)
                    }
                }
            }
            // Items are keyed by server id, so rows keep their focus and state when servers are
            // added, removed or reordered; onSelect receives only the id, not the whole
            // ServerChoice.
            items(
                access.servers.size,
                key = LazyItemKey({ server -> (server as ServerChoice).id }, access.servers),
                contentType = LazyItemContentType(::NoContentType, access.servers),
            ) { index ->
                TvServersItemContent(access.servers, state, access, canChange, { server -> onSelect(server.id) }, colors, latencies, index)
            }
        }
    }
}

/**
 * Shows the account summary and picks one group of actions from the login and subscription flags;
 * every action goes through a callback and nothing here changes the state.
 */
@Composable
fun TvAccount(
    access: AccessState,
    state: VpnState,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onActivate: () -> Unit,
    onCancelLogin: () -> Unit,
    onOpenAccount: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Formatting is remembered per expiresAt value, so it runs again only when that value changes.
    // Instant.parse accepts only an ISO-8601 instant, and any parse or format failure gives null
    // instead of throwing.
    val expires = remember(access.expiresAt) {
        access.expiresAt?.let {
            runCatching {
                // "d MMMM yyyy" in the ru-RU locale prints the day, the full month name and the
                // four-digit year, converted to the device's time zone.
                DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(it))
            }.getOrNull()
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(19.dp)
    ) {
        TvSectionTitle(
            "Ваш аккаунт.",
            "Одна подписка — на телефоне, компьютере и телевизоре."
        )
        TvInfoCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GramIcon(GramIconType.SHIELD, colors.primary, Modifier.size(46.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // If there is no account name, invited users see an invited-access label and
                    // everyone else sees the app name.
                    Text(
                        access.accountName ?: if (access.invitedAccess) "Приглашённый доступ" else "PriroFen",
                        color = colors.onSurface,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        when {
                            access.renewalRequired -> "Требуется подтверждение доступа"
                            access.subscriptionBlocked -> "Доступ приостановлен"
                            // If expiresAt was missing or failed to parse, expires is null and the
                            // generic "subscription active" text is used.
                            access.subscriptionStatus == "active" -> expires?.let { "Подписка до $it" } ?: "Подписка активна"
                            access.subscriptionStatus == "expired" -> "Подписка закончилась"
                            !access.signedIn -> "Войдите с телефона"
                            else -> "Нет активной подписки"
                        },
                        color = colors.onSurfaceVariant,
                        fontSize = 19.sp,
                        lineHeight = 25.sp
                    )
                }
                // The device counter appears only for a positive limit; for example, deviceCount 2
                // and deviceLimit 5 show "2 / 5".
                if (access.deviceLimit > 0) {
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("${access.deviceCount} / ${access.deviceLimit}", color = colors.onSurface, fontSize = 24.sp)
                        Text("устройств", color = colors.onSurfaceVariant, fontSize = 15.sp)
                    }
                }
            }
        }
        // Exactly one branch shows. Waiting for phone confirmation beats renewal, and renewal
        // beats sign-in. Renewal and sign-in both call onLogin and differ only in their label.
        if (access.waitingForLogin) {
            Text("Подтвердите действие на телефоне. Этот экран обновится автоматически.", color = colors.onSurfaceVariant, fontSize = 18.sp, lineHeight = 25.sp)
            TvActionButton("Отменить подтверждение", onCancelLogin)
        } else if (access.renewalRequired) {
            TvActionButton("Подтвердить доступ с телефона", onLogin, primary = true, enabled = !access.busy)
        } else if (!access.signedIn && !access.invitedAccess) {
            TvActionButton("Войти с телефона", onLogin, primary = true, enabled = !access.busy)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                TvActionButton("Подписка и оплата", onOpenAccount, primary = true, enabled = !access.busy)
                // Activation is offered only while no VPN profile exists and the subscription
                // status is exactly "active".
                if (state.profileName == null && access.subscriptionStatus == "active") {
                    TvActionButton("Активировать VPN", onActivate, enabled = !access.busy)
                }
            }
            Text(
                "Выберите тариф на телевизоре, а оплату завершите с телефона по QR-коду.",
                color = colors.onSurfaceVariant,
                fontSize = 17.sp,
                lineHeight = 24.sp
            )
        }
        // Logout is disabled while a request is busy or a phone confirmation is pending.
        if (access.signedIn || access.invitedAccess) {
            TvActionButton("Выйти из аккаунта", onLogout, enabled = !access.busy && !access.waitingForLogin)
        }
    }
}

/**
 * Groups theme, connection mode and transport choices. Mode and transport buttons are disabled
 * unless canChange is true, and the current choice is shown by drawing its button as primary.
 */
@Composable
fun TvSettings(
    state: VpnState,
    dark: Boolean,
    canChange: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onSelectTransport: (VpnTransport) -> Unit,
    onSelectConnectionMode: (VpnConnectionMode) -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenLicenses: () -> Unit,
    onCheckUpdates: (() -> Unit)?
) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(21.dp)
    ) {
        TvSectionTitle("Настройте под себя.")
        TvInfoCard(Modifier.fillMaxWidth()) {
            Text("Оформление", color = colors.onSurface, fontSize = 21.sp, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both theme buttons call the same callback with a fixed value, and the one that
                // matches dark is drawn as primary.
                TvActionButton("Тёмное", { onDarkChange(true) }, primary = dark)
                TvActionButton("Светлое", { onDarkChange(false) }, primary = !dark)
            }
        }
        TvInfoCard(Modifier.fillMaxWidth()) {
            Text("Подключение", color = colors.onSurface, fontSize = 21.sp, fontWeight = FontWeight.Medium)
            if (!canChange) Text(
                "Отключите VPN, чтобы изменить режим и протокол.",
                color = colors.onSurfaceVariant,
                fontSize = 17.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                TvActionButton("Автоматически", { onSelectConnectionMode(VpnConnectionMode.AUTO) }, enabled = canChange, primary = state.connectionMode == VpnConnectionMode.AUTO)
                TvActionButton("Вручную", { onSelectConnectionMode(VpnConnectionMode.MANUAL) }, enabled = canChange, primary = state.connectionMode == VpnConnectionMode.MANUAL)
            }
            // Transport buttons appear only in MANUAL mode. In AUTO mode the transport is chosen
            // after the availability check, so an explanation is shown instead.
            if (state.connectionMode == VpnConnectionMode.MANUAL) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Every VpnTransport entry gets a button, in declaration order. A button is
                    // enabled only if changes are allowed and the state lists that transport as
                    // available; the selected one is drawn as primary.
                    VpnTransport.entries.forEach { transport ->
                        val label = tvTransportName(transport)
                        TvActionButton(label, { onSelectTransport(transport) }, enabled = canChange && state.availableTransports.contains(transport), primary = state.selectedTransport == transport)
                    }
                }
            } else {
                Text(
                    "Протокол и маршрут выбираются после проверки доступности.",
                    color = colors.onSurfaceVariant,
                    fontSize = 17.sp,
                    lineHeight = 24.sp
                )
            }
        }
        TvActionButton("Системные настройки VPN", onOpenVpnSettings, Modifier.fillMaxWidth())
        // A null onCheckUpdates hides the update button entirely.
        onCheckUpdates?.let { TvActionButton("Проверить обновления", it, Modifier.fillMaxWidth()) }
        TvActionButton("Лицензии компонентов", onOpenLicenses, Modifier.fillMaxWidth())
        Text("Gram VPN для Android TV · 0.4.17", color = colors.onSurfaceVariant, fontSize = 14.sp)
    }
}

/**
 * Maps each transport to the label used on the settings buttons. Because the when has no else
 * branch, adding a VpnTransport entry will not compile until it gets a label here.
 */
fun tvTransportName(transport: VpnTransport): String =
    when (transport) {
        VpnTransport.XHTTP -> "XHTTP"
        VpnTransport.VLESS -> "VLESS"
        VpnTransport.HYSTERIA2 -> "Hysteria 2"
        VpnTransport.BYPASS -> "Обход БС"
    }

/**
 * Renders url as a QR code next to instructions. renewal switches the wording between sign-in and
 * access renewal, and both dismissal and the cancel button call onCancel.
 */
@Composable
fun TvAccessQrDialog(
    url: String,
    renewal: Boolean,
    onCancel: () -> Unit
) {
    val closeFocus = remember { FocusRequester() }
    // Encoding is remembered per url, so recomposition does not redraw the QR code. Any encoder or
    // bitmap failure becomes null, which hides the image and shows an error message instead.
    val qrImage = remember(url) {
        runCatching {
            val size = 512
            // Requests a 512 by 512 matrix in which each module is true for a dark pixel.
            val matrix = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            // Fills the pixel array row by row: index % size is the x column and index / size is
            // the y row, so with size 512, index 513 maps to x 1, y 1.
            IntArray(size * size) { index ->
                if (matrix[index % size, index / size]) AndroidColor.BLACK else AndroidColor.WHITE
            }.let { pixels -> Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap() }
        }.getOrNull()
    }
    // Turning off the platform default width lets the card set its own width, capped at 780 dp.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        TvInfoCard(Modifier.widthIn(max = 780.dp).padding(30.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(30.dp), verticalAlignment = Alignment.CenterVertically) {
                qrImage?.let {
                    // The 512-pixel bitmap is scaled to 240 dp over a white backing, which keeps
                    // the code high-contrast for cameras in the dark theme.
                    Image(
                        bitmap = it,
                        contentDescription = "QR-код подтверждения Gram VPN",
                        modifier = Modifier.size(240.dp).background(Color.White)
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    Text(
                        if (renewal) "Подтвердите доступ" else "Войдите с телефона",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        if (qrImage == null) {
                            "Не удалось создать QR-код. Отмените запрос и попробуйте снова."
                        } else if (renewal) {
                            "Наведите камеру телефона на QR-код и подтвердите доступ в аккаунте владельца подписки."
                        } else {
                            "Наведите камеру телефона на QR-код, войдите в аккаунт и подтвердите вход на телевизоре."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 19.sp,
                        lineHeight = 27.sp
                    )
                    // The auto-refresh hint appears only when a code was produced, since without
                    // one the user can only cancel.
                    if (qrImage != null) {
                        Text(
                            "Экран обновится автоматически.",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 16.sp
                        )
                    }
                    TvActionButton(
                        "Отменить",
                        onCancel,
                        focusRequester = closeFocus
                    )
                }
            }
        }
        // Move focus to the cancel button once the dialog is shown
        LaunchedEffect(Unit) { RequestFocusEffect(closeFocus) }
    }
}
