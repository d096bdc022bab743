/*
 * Builds the JSON request that asks the service for a report, and turns the service's JSON reply
 * into a ReportBody. request puts the facts in one nested object, sends health counts, verdicts
 * and the newest timeline events as arrays, and adds an optional note. answer checks the reply in
 * a fixed order: a refusal string first, then the json text, the Base64 gzip payload and the
 * truncation count. It returns Failed as soon as any of these is missing or malformed.
 */
package com.seldafen.core.log

import com.seldafen.core.wire.ReasonCode
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

object ReportWire {
    fun request(
        facts: ReportFacts,
        health: List<HealthCodeCount>,
        verdicts: List<VerdictLine>,
        events: List<TimelineEvent>,
        note: String?,
    ): JsonObject = buildJsonObject {
        put("facts", buildJsonObject {
            put("app_version", facts.appVersion)
            put("build", facts.build)
            put("commit", facts.commit)
            put("platform", facts.platform)
            put("os_version", facts.osVersion)
            put("tier", facts.tier)
            put("hops", facts.hops)
            put("utc_offset_minutes", facts.utcOffsetMinutes)
            put("country", facts.country)
            // Optional facts are omitted from the wire when null.
            facts.supportCode?.let { put("support_code", it) }
            facts.osBuild?.let { put("os_build", it) }
            facts.deviceClass?.let { put("device_class", it) }
            facts.thermalState?.let { put("thermal_state", it) }
            facts.lowPower?.let { put("low_power", it) }
            facts.memoryAvailableBytes?.let { put("memory_available_bytes", it) }
            facts.diskFreeBytes?.let { put("disk_free_bytes", it) }
            facts.vpnConfigs?.let { put("vpn_configs", it) }
            facts.txBytes?.let { put("tx_bytes", it) }
            facts.rxBytes?.let { put("rx_bytes", it) }
            // Unlike the optional facts around it, events_dropped is always written.
            put("events_dropped", facts.eventsDropped)
            facts.logStorage?.let { put("log_storage", it) }
            facts.ringSlots?.let { put("ring_slots", it) }
            facts.choice?.let { put("choice", it) }
            facts.generatedAt?.let { put("generated_at", it) }
            facts.mesh?.let { put("mesh", it) }
        })
        put("health", JsonArray(health.map {
            buildJsonObject {
                put("code", it.code); put("severity", it.severity); put("count", it.count)
            }
        }))
        put("verdicts", JsonArray(verdicts.map {
            buildJsonObject {
                put("state", it.state); put("layer", it.layer); put("confidence", it.confidence)
                // Note ids go out as JSON numbers, in list order.
                put("note_ids", JsonArray(it.noteIds.map { id -> JsonPrimitive(id) }))
            }
        }))
        // takeLast keeps the tail in its original order. With 1500 events, the first 300 are
        // dropped and the last 1200 are sent. With 1200 or fewer, all are sent.
        put("events", JsonArray(events.takeLast(MAX_EVENTS_IN).map {
            buildJsonObject { put("t", it.millis); put("line", it.line) }
        }))
        // The note key is always present, and a missing note becomes an explicit JSON null. This
        // differs from the facts object, which leaves null fields out.
        put("note", note?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    /**
     * Returns content only for string primitives, so a number, boolean, null, object or array
     * under the name gives null.
     */
    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // Parses the service reply: a known refusal reason, a built report, or Failed for any other shape.
    fun answer(reply: JsonObject): ReportBody {
        // A refused key wins over everything else, so such a reply never yields Built even if it
        // also carries json. An unknown reason id gives Failed.
        reply.text("refused")?.let { refusal ->
            val reason = ReasonCode.entries.firstOrNull { it.id == refusal }
                ?: return ReportBody.Failed
            return ReportBody.Refused(reason)
        }
        val json = reply.text("json") ?: return ReportBody.Failed
        val gzip = try {
            // A missing field returns from answer directly. Invalid Base64 makes the decoder throw
            // IllegalArgumentException, which the catch turns into Failed.
            Base64.getDecoder().decode(reply.text("gzip_b64") ?: return ReportBody.Failed)
        } catch (e: IllegalArgumentException) {
            return ReportBody.Failed
        }
        // The count must be a non-string integer within Int range. The values "3", 3.5 and
        // 3000000000 all give Failed.
        val truncated = (reply["events_truncated"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.intOrNull ?: return ReportBody.Failed
        return ReportBody.Built(json, gzip, truncated)
    }

    // Only the most recent events up to this count are sent.
    const val MAX_EVENTS_IN: Int = 1200
}
