package com.seldafen.app.assistant

import android.content.Context
import android.os.Build
import com.seldafen.app.FvpnApplication
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.HopSetting
import com.seldafen.tunnel.door.Hops
import com.seldafen.tunnel.log.RingLog
import com.seldafen.tunnel.log.RingRecord
import com.seldafen.tunnel.service.SessionFacts
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway
import com.seldafen.tunnel.service.VerdictSnapshot
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Collects the Ask fact packet from on-device state (app version, ring log, tunnel runtime,
 * system state), hands it to the registry for diagnosis and decodes the typed result.
 */
object AskDiag {

    // Maps the local ConnectionState to the state word used in the fact packet.
    internal fun connectionStateWord(state: ConnectionState): String = when (state) {
        // With no else branch, every ConnectionState must be listed, so a new state will not
        // compile until it is mapped here. Stopping reports "disconnected". Degraded and Blocked
        // still report "connected".
        ConnectionState.Idle, ConnectionState.Stopping -> "disconnected"
        ConnectionState.Preparing, ConnectionState.Authorizing, ConnectionState.Handshaking -> "connecting"
        ConnectionState.Connected, is ConnectionState.Degraded, is ConnectionState.Blocked -> "connected"
        ConnectionState.Reasserting -> "reasserting"
        is ConnectionState.Failed, is ConnectionState.Revoked -> "failed"
    }

    /**
     * The match is exact and case-sensitive. Any other value, including an empty one, becomes LOW.
     */
    private fun wireConfidence(local: String): AskConfidence = when (local) {
        "confirmed" -> AskConfidence.HIGH
        "corroborated" -> AskConfidence.MEDIUM
        else -> AskConfidence.LOW
    }

    /**
     * Names are compared ignoring case. An empty or unmatched layer becomes UNKNOWN.
     */
    private fun wireLayer(local: String): AskVerdictLayer =
        AskVerdictLayer.entries.firstOrNull { it.name.equals(local, ignoreCase = true) }
            ?: AskVerdictLayer.UNKNOWN

    private fun wireState(code: String): AskNetdiagState =
        AskNetdiagState.entries.firstOrNull {
            // The "net." prefix is dropped, then names are compared ignoring case. A code without
            // the prefix is compared as it is.
            it.name.equals(code.removePrefix("net."), ignoreCase = true)
        } ?: AskNetdiagState.UNKNOWN

    // Verdict reason codes from the ring log as {code, at}, keeping the newest MAX_OCCURRENCES.
    internal fun occurrences(records: List<RingRecord>): JsonArray {
        // Only lines whose first space-separated token is "verdict" count. The code is the text
        // after the first '=' of the first later "reason=" token, and lines with no such token are
        // dropped. So "verdict x reason=abc" yields code "abc".
        val occurrences = records.mapNotNull { record ->
            val tokens = record.line.split(' ')
            if (tokens.firstOrNull() != "verdict") return@mapNotNull null
            val code = tokens.drop(1).firstOrNull { it.startsWith("reason=") }
                ?.substringAfter('=') ?: return@mapNotNull null
            buildJsonObject {
                put("code", code)
                // Millis are truncated to whole seconds, so 1234567 becomes 1234. This matches the
                // unit of now_s.
                put("at", record.millis / 1000)
            }
        }.takeLast(MAX_OCCURRENCES)
        return JsonArray(occurrences)
    }

    // Builds the fact packet from the given state, with its lists capped.
    // Pure JsonObject so it is unit-testable.
    internal fun facts(
        appVersion: String,
        osVersion: String,
        snapshot: AppSnapshot,
        coreVersion: String?,
        sessionFacts: SessionFacts?,
        accessMethod: String?,
        verdicts: List<VerdictSnapshot>,
        records: List<RingRecord>,
        system: AskDiagSystem,
        hopSetting: HopSetting = HopSetting.fallback,
        maxHops: Int = 1,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
    ): JsonObject = buildJsonObject {
        put("platform", "android")
        put("app_version", appVersion)
        put("os_version", osVersion)
        // A null value is written as a JSON null under its key rather than leaving the key out.
        // The "session" object below is the one that is left out when absent.
        put("core_version", coreVersion)
        put("connection_state", connectionStateWord(snapshot.connection))
        put("tier", snapshot.tier?.wireValue)
        put("hops_requested", Hops.requested(hopSetting, maxHops))
        put("hops_live", sessionFacts?.hopCount)
        put("access_method", accessMethod)
        // ≤16 visible health entries {code, severity, count}.
        put(
            "health",
            JsonArray(
                snapshot.health.visible.take(16).map { entry ->
                    buildJsonObject {
                        put("code", entry.code.id)
                        put("severity", entry.severity.id)
                        // Each visible entry is always reported with a count of 1.
                        put("count", 1)
                    }
                },
            ),
        )
        // Live verdicts (≤4). The "net.*" code, layer and confidence map onto typed enums;
        // any unmapped value falls back to its default.
        put(
            "verdicts",
            JsonArray(
                verdicts.take(4).map { verdict ->
                    buildJsonObject {
                        // Every state, layer and confidence is sent as its enum name in lowercase,
                        // so unmapped values go out as "unknown" or "low".
                        put("state", wireState(verdict.code.id).name.lowercase())
                        put("layer", wireLayer(verdict.layer).name.lowercase())
                        put("confidence", wireConfidence(verdict.confidence).name.lowercase())
                        put("note_ids", JsonArray(verdict.noteIds.map { JsonPrimitive(it) }))
                    }
                },
            ),
        )
        // Only the last 8 recent codes in list order are sent.
        put("recent_codes", JsonArray(snapshot.recentCodes.takeLast(8).map { JsonPrimitive(it) }))
        put("occurrences", occurrences(records))
        put("now_s", nowEpochSeconds)
        // The live session's parameters; obfuscation and padding are reported only as on/off
        // (an empty or "off" value is off). Absent when there is no session.
        sessionFacts?.let { live ->
            put(
                "session",
                buildJsonObject {
                    put("mtu", live.mtu)
                    put("obfuscation", live.obfuscation.isNotEmpty() && live.obfuscation != "off")
                    put("padding", live.padding.isNotEmpty() && live.padding != "off")
                },
            )
        }
        // On-device system state.
        put(
            "system",
            buildJsonObject {
                put("network", system.network)
                put("metered", system.metered)
                put("ipv6", system.ipv6)
                put("low_power", system.lowPower)
                put("vpn_permission", system.vpnPermission)
                put("notifications", system.notifications)
                put("battery_unrestricted", system.batteryUnrestricted)
                put("always_on", system.alwaysOn)
                put("lockdown", system.lockdown)
                put("private_dns", system.privateDns)
            },
        )
    }

    // Runs `ask` on the facts and decodes its result into an AskDiagSnapshot; null when `ask`
    // returns nothing or the result does not decode. `ask` can be replaced in tests.
    internal fun snapshotFor(
        facts: JsonObject,
        ask: (JsonObject) -> JsonObject? = { AppRegistry.askDiag(it) },
    ): AskDiagSnapshot? {
        val result = ask(facts) ?: return null
        return runCatching { AskJson.decodeFromJsonElement(AskDiagSnapshot.serializer(), result) }.getOrNull()
    }

    suspend fun of(context: Context, snapshot: AppSnapshot): AskDiagSnapshot? {
        // A throwing lookup or a null versionName both become "unknown".
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
        // One clock reading feeds now_s, so it stays in seconds like the "at" values.
        val now = System.currentTimeMillis()
        // An unreadable ring log gives an empty list, so "occurrences" is then an empty array
        // instead of failing the whole packet.
        val records = runCatching {
            RingLog(RingLog.defaultFile(context)).readAll()
        }.getOrDefault(emptyList())
        // The entitlement's hop limit, 1 when it is not known.
        val maxHops = (context.applicationContext as? FvpnApplication)
            ?.graph?.entitlementStore?.entitlement?.value?.snapshot?.maxHops ?: 1
        val osVersion = Build.VERSION.RELEASE ?: "unknown"
        // Bundled core version; "unknown" is sent as absent.
        val coreVersion = "0.15.0".takeIf { it != "unknown" }
        val sessionFacts = TunnelRuntime.sessionFacts.value
        val accessMethod = TunnelRuntime.lastAccessMethod.value
        val verdicts = TunnelRuntime.recentVerdicts.value
        val system = AskSystemState.current(context)
        val settings = TunnelSettingsGateway.current(context)
        return snapshotFor(
            facts(
                appVersion = appVersion,
                osVersion = osVersion,
                snapshot = snapshot,
                coreVersion = coreVersion,
                sessionFacts = sessionFacts,
                accessMethod = accessMethod,
                verdicts = verdicts,
                records = records,
                system = system,
                hopSetting = settings.hopSetting,
                maxHops = maxHops,
                nowEpochSeconds = now / 1000L,
            ),
        )
    }

    fun prettyJson(snapshot: AskDiagSnapshot): String = PRETTY.encodeToString(snapshot)

    /**
     * jsonObject throws if the snapshot does not encode to a JSON object.
     */
    fun asJsonElement(snapshot: AskDiagSnapshot): JsonElement = AskJson.encodeToJsonElement(snapshot).jsonObject

    // Cap on the occurrences sent in the fact packet.
    const val MAX_OCCURRENCES = 256
    /**
     * This reuses AskJson's configuration and only adds indentation, so both outputs use the same
     * field names.
     */
    private val PRETTY = Json(from = AskJson) { prettyPrint = true }
}
