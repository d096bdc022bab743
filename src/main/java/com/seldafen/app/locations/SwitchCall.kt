package com.seldafen.app.locations

import com.seldafen.app.locations.LocationSwitch.Observation
import com.seldafen.app.locations.LocationSwitch.Switch
import com.seldafen.app.locations.LocationSwitch.SwitchOutcome
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.door.AppCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The switch-engine door: `app.switch_pick` opens a switch when a new
 * location is chosen, `app.switch_observe` feeds one observation into it
 * and reports the outcome.
 *
 * Points of time travel the wire as milliseconds; the [Switch] model keeps
 * whole seconds.
 *
 * A failing, empty or unreadable reply changes nothing: [pick] keeps the
 * current switch and [advance] reports [SwitchOutcome.Pending].
 */
object SwitchCall {

    private const val TAG = "LocationSwitch"

    /** Replies may carry fields this side does not know. */
    private val parser = Json { ignoreUnknownKeys = true }

    /**
     * Asks the engine to start a switch from [from] to [to]. Without a
     * readable start time in the reply, [current] comes back unchanged, or a
     * new switch starting at [nowEpochSeconds] if there is none.
     */
    fun pick(
        current: Switch?,
        from: SelectedLocation,
        to: SelectedLocation,
        nowEpochSeconds: Long,
        door: (String) -> String? = { AppCall.call("app.switch_pick", it) },
    ): Switch {
        val request = buildJsonObject {
            // With no open switch, the key is still sent as JSON null.
            put("switch", current?.wire() ?: JsonNull)
            put("from", from.id)
            put("to", to.id)
            // Whole seconds become milliseconds, so 12 goes out as 12_000.
            put("now_ms", nowEpochSeconds * MS)
        }
        val obj = ask("app.switch_pick", request, door)
        val startedAt = obj?.get("switch")?.takeIf { it !is JsonNull }?.jsonObject?.get("started_at_ms")
            ?.jsonPrimitive?.longOrNull
            ?: return current ?: Switch(from, to, nowEpochSeconds)
        // An open switch keeps its first origin, so only the target moves. The division truncates:
        // 12_345 ms comes back as 12 s.
        return Switch(current?.from ?: from, to, startedAt / MS)
    }

    /**
     * One observation in, the switch as the engine holds it afterwards, and
     * the outcome it reported. A missing or unknown reply gives Pending and
     * the input switch unchanged.
     */
    fun advance(
        switch: Switch,
        obs: Observation,
        door: (String) -> String? = { AppCall.call("app.switch_observe", it) },
    ): Pair<Switch?, SwitchOutcome> {
        val request = buildJsonObject {
            put("switch", switch.wire())
            put("obs", buildJsonObject {
                put("kind", obs.kind.id)
                obs.code?.let { put("code", it.id) }
                obs.carrying?.let { put("carrying", it) }
                obs.evidenceAtEpochSeconds?.let { put("evidence_at_ms", it * MS) }
                put("now_ms", obs.nowEpochSeconds * MS)
                put("user_disconnected", obs.userDisconnected)
                obs.refusedBeforeTeardown?.let {
                    put("refused", buildJsonObject { put("code", it.id) })
                }
            })
        }
        val obj = ask("app.switch_observe", request, door)
            ?: return switch to SwitchOutcome.Pending
        val outcome = obj["outcome"]?.jsonObject ?: return switch to SwitchOutcome.Pending
        val code = outcome["code"]?.jsonPrimitive?.contentOrNull
            ?.let { name -> ReasonCode.entries.firstOrNull { it.id == name } }
        // Unlike a missing field, an explicit JSON null would make jsonObject throw, so it is
        // filtered to mean the engine holds no switch, and the pair's first value is null. Only
        // the gap is taken from the reply; the other fields stay as sent.
        val updated = obj["switch"]?.takeIf { it !is JsonNull }?.jsonObject?.let { w ->
            switch.copy(gapAtEpochSeconds = w["gap_at_ms"]?.jsonPrimitive?.longOrNull
                ?.let { it / MS })
        }
        // Only the tag decides the outcome. An unknown tag drops any updated switch too and
        // returns the input with Pending.
        val decoded = when (outcome["k"]?.jsonPrimitive?.contentOrNull) {
            "pending" -> SwitchOutcome.Pending
            "landed" -> SwitchOutcome.Landed
            "refused" -> SwitchOutcome.Refused(code)
            "failed" -> SwitchOutcome.Failed(code)
            "cancelled" -> SwitchOutcome.Cancelled
            "timed_out" -> SwitchOutcome.TimedOut
            else -> null // an unknown tag is silence
        } ?: return switch to SwitchOutcome.Pending
        return updated to decoded
    }

    /** The [Switch] as sent on the wire, times in milliseconds. */
    private fun Switch.wire(): JsonObject {
        val s = this
        return buildJsonObject {
            put("from", s.from.id)
            put("to", s.to.id)
            put("started_at_ms", s.startedAtEpochSeconds * MS)
            // With no gap, this writes JSON null, not an absent key.
            put("gap_at_ms", s.gapAtEpochSeconds?.let { it * MS })
        }
    }

    /**
     * One engine call. A null reply or any failure gives null; only the call
     * name and the error class are logged, never the payload.
     */
    private fun ask(
        name: String,
        req: JsonObject,
        door: (String) -> String?,
    ): JsonObject? {
        try {
            val reply = door(req.toString())
            if (reply != null) {
                // A reply that is not a JSON object throws here and ends as null.
                return parser.parseToJsonElement(reply).jsonObject
            }
            Timber.tag(TAG).w("registry: %s refused", name)
            return null
        } catch (e: Exception) {
            Timber.tag(TAG).w("registry: %s failed err=%s", name, e::class.java.simpleName)
        } catch (e: LinkageError) {
            Timber.tag(TAG).w("registry: %s failed err=%s", name, e::class.java.simpleName)
        }
        return null
    }

    /** Milliseconds per second on the wire. */
    private const val MS = 1000L
}
