package com.seldafen.app.registry

import com.seldafen.core.state.HealthEntry
import com.seldafen.core.state.RepairPresentation
import com.seldafen.core.state.Verdicts
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.door.AppCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Chooses what the main fault tile shows and which health entry the
 * verdict line represents, by asking the app doors.
 */
object FaultTileRegistry {
    /**
     * Resolve the fault tile's presentation through the `app.fault_tile`
     * door. A door failure, an unparseable reply, an unknown kind or a
     * fault without a resolvable entry degrades to
     * [RepairPresentation.TileKind.Checking].
     *
     * @param visible the health model.
     * @param stateReason the phase-reason state, if any.
     * @param isUp true on TUNNEL_UP.
     * @param isIdle true on IDLE.
     * @param truthProtected whether truth work is protected.
     * @param enforce whether enforcement is on.
     * @return the tile's state.
     */
    fun tile(
        visible: List<HealthEntry>,
        stateReason: ReasonCode?,
        isUp: Boolean,
        isIdle: Boolean,
        truthProtected: Boolean = false,
        enforce: Boolean = Verdicts.enforcement == Verdicts.Enforcement.ENFORCE,
        door: (String) -> String? = { AppCall.call("app.fault_tile", it) },
    ): RepairPresentation.TileKind {
        // Each request key is written on every call; a null state reason becomes JSON null.
        val request = buildJsonObject {
            put("visible", JsonArray(visible.map { entry ->
                buildJsonObject {
                    put("code", entry.code.id)
                    // measured is true only when the entry's args carry a "layer" key.
                    put("measured", entry.args.containsKey("layer"))
                }
            }))
            // Sent as JSON null rather than omitted, so the key is always present.
            put("state_reason", stateReason?.let { JsonPrimitive(it.id) } ?: JsonNull)
            put("is_up", isUp)
            put("is_idle", isIdle)
            put("truth_protected", truthProtected)
            put("enforce", enforce)
        }
        val state = try {
            // Malformed JSON or a non-object reply throws here and is caught below as Checking.
            door(request.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
                ?: return RepairPresentation.TileKind.Checking
        } catch (e: Exception) {
            Timber.tag("AppRegistry")
                .w("registry: %s failed err=%s", "app.fault_tile", e.javaClass.simpleName)
            return RepairPresentation.TileKind.Checking
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry")
                .w("registry: %s failed err=%s", "app.fault_tile", e.javaClass.simpleName)
            return RepairPresentation.TileKind.Checking
        }
        // A missing or unrecognised kind falls through to Checking.
        return when (state["kind"]?.jsonPrimitive?.contentOrNull) {
            "healthy" -> RepairPresentation.TileKind.Healthy
            "idle" -> RepairPresentation.TileKind.Idle
            "fault" -> {
                // A non-primitive or non-integer index reads as null, so the state reason stands
                // in.
                val index = (state["index"] as? JsonPrimitive)?.intOrNull
                // An index, when present, names the entry; only without one does the state reason stand in.
                val rep = if (index != null) visible.getOrNull(index)
                    else stateReason?.let { HealthEntry(it) }
                // An out-of-range index gives null here and shows Checking, not the state reason.
                if (rep != null) RepairPresentation.TileKind.Fault(rep)
                else RepairPresentation.TileKind.Checking
            }
            else -> RepairPresentation.TileKind.Checking
        }
    }

    /**
     * The verdict line's representative entry, as chosen by [pick].
     *
     * @param visible the health model.
     * @return the picked entry, or null when nothing is picked.
     */
    fun verdictEntry(visible: List<HealthEntry>): HealthEntry? =
        pick(visible.map { it.code })?.let { visible.getOrNull(it) }

    /**
     * Ask the `app.fault_pick` door for the representative index.
     *
     * @param codes health-model order.
     * @return the selected index, or null when the door fails or names none.
     */
    fun pick(
        codes: List<ReasonCode>,
        door: (String) -> String? = { AppCall.call("app.fault_pick", it) },
    ): Int? {
        val request = buildJsonObject {
            // Codes keep health-model order, so the returned index points into the caller's list.
            put("codes", JsonArray(codes.map { JsonPrimitive(it.id) }))
        }
        return try {
            // Parse or shape errors throw into the catches below and yield null.
            val state = door(request.toString())
                ?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
            (state?.get("index") as? JsonPrimitive)?.intOrNull
        } catch (e: Exception) {
            Timber.tag("AppRegistry")
                .w("registry: %s failed err=%s", "app.fault_pick", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry")
                .w("registry: %s failed err=%s", "app.fault_pick", e.javaClass.simpleName)
            null
        }
    }
}
