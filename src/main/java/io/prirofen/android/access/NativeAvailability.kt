/*
 * Parses the control service's JSON into server choices, decides when access should be polled, and
 * checks whether a VPN connection may start. nativeServerChoices validates the "servers" and
 * "availability" arrays and attaches load data that nativeSelectionLoad accepts only when fresh
 * and in range. canConnectVpn checks the account flags and, for managed devices, those choices.
 * managedProfileFingerprint hashes a managed profile into a hex string.
 */
package io.prirofen.android.access

import io.prirofen.android.vpn.VpnConnectionMode
import io.prirofen.android.vpn.VpnState
import io.prirofen.android.vpn.VpnStatus
import io.prirofen.android.vpn.VpnTransport

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant

import org.json.JSONObject

/**
 * True in the foreground, or in the background while the tunnel is connected or changing state.
 */
fun shouldPollNativeAccess(
  foreground: Boolean,
  status: VpnStatus,
): Boolean {
  return foreground ||
    status in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)
}

fun canConnectVpn(access: AccessState, state: VpnState): Boolean {
  // A missing profile, a required renewal or a subscription block refuses the connection; for
  // unmanaged devices nothing else is checked.
  if (state.profileName == null || access.renewalRequired || access.subscriptionBlocked) return false
  if (access.managedDevice) {
    // In auto mode any ready server offering a non-bypass transport is enough.
    val serverReady = if (state.connectionMode == VpnConnectionMode.AUTO) {
      access.servers.any { choice ->
        choice.readiness == "ready" && choice.protocols.any { it != VpnTransport.BYPASS }
      }
    } else {
      access.selectedServerReady
    }
    if (!serverReady) return false
  }
  return true
}

fun nativeServerChoices(
  data: org.json.JSONObject,
  nowEpochMillis: Long = System.currentTimeMillis(),
): List<ServerChoice> {
  val servers = data.optJSONArray("servers")
  // Indexes servers by id for the selection lookup; a null array gives an empty range, so the !!
  // is never reached.
  val serverById = (0 until (servers?.length() ?: 0)).associate { index ->
    servers!!.getJSONObject(index).let { it.getString("id") to it }
  }
  val knownStatuses = setOf("ready", "preparing", "unavailable")
  val availability = data.optJSONArray("availability")
  // Prefers the availability list; without it every server entry counts as ready, and with neither
  // array the result is empty.
  val entries = availability ?: servers ?: return emptyList()
  // Every require failure throws IllegalArgumentException, which rejects the whole response
  // instead of skipping one entry.
  require(entries.length() <= 128)
  val result = (0 until entries.length()).map { index ->
    val entry = entries.getJSONObject(index)
    val id = entry.getString("id")
    require(id.isNotBlank())
    val status = if (availability == null) "ready" else entry.getString("status")
    require(status in knownStatuses)
    if (status == "ready") require(id in serverById)
    val protocols = entry.getJSONArray("protocols")
    val selection = serverById[id]?.optJSONObject("selection")
    val usableLoad = nativeSelectionLoad(selection, nowEpochMillis)
    ServerChoice(
      id = id,
      name = entry.getString("name"),
      country = entry.getString("country"),
      city = entry.optString("city"),
      protocols = (0 until protocols.length()).mapNotNull { index ->
        when (protocols.getString(index)) {
          "vless" -> VpnTransport.VLESS
          "hysteria2" -> VpnTransport.HYSTERIA2
          "xhttp" -> VpnTransport.XHTTP
          "bypass-v1" -> VpnTransport.BYPASS
          else -> null
        }
      }.toSet(),
      readiness = status,
      loadPercent = usableLoad?.percent,
      loadObservedAtEpochMillis = usableLoad?.observedAt,
      loadValidUntilEpochMillis = usableLoad?.validUntil,
      unavailableReason = entry.optString("reason").takeIf { it == "capacity" },
    )
  }
  require(result.map { it.id }.distinct().size == result.size)
  return result
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun managedProfileFingerprint(
  id: String,
  name: String,
  profile: String,
  transport: VpnTransport,
): String {
  // Prefixing each field with its length keeps boundaries distinct: id "ab" with name "c" gives
  // "2:ab1:c", but "a" with "bc" gives "1:a2:bc".
  val material = listOf(id, name, profile, transport.name)
    .joinToString(separator = "") { "${it.length}:$it" }
  return MessageDigest.getInstance("SHA-256")
    .digest(material.toByteArray(Charsets.UTF_8))
    .joinToString(separator = "") { "%02x".format(it) }
}

fun nativeSelectionLoad(
  value: org.json.JSONObject?,
  now: Long,
): NativeSelectionLoad? = runCatching {
  value ?: return null
  val raw = value.opt("load_percent") as? Number ?: return null
  val decimal = raw.toDouble()
  // Only whole numbers from 0 to 100 pass; 42.5 fails the integer comparison and yields null.
  if (!decimal.isFinite() || decimal < 0.0 || decimal > 100.0 ||
    decimal != decimal.toInt().toDouble()
  ) return null
  val percent = decimal.toInt()
  val observedAt = Instant.parse(value.getString("load_measured_at")).toEpochMilli()
  val validUntil = Instant.parse(value.getString("load_valid_until")).toEpochMilli()
  // With now 100_000, observed 80_000 and valid until 105_000 pass (20 s old, 25 s window); valid
  // until 115_000 fails because its window exceeds 30 s.
  if (observedAt > now + 5_000L ||
    now - observedAt > 30_000L ||
    validUntil <= now ||
    validUntil <= observedAt ||
    validUntil - observedAt > 30_000L
  ) return null
  NativeSelectionLoad(percent, observedAt, validUntil)
}.getOrNull()
