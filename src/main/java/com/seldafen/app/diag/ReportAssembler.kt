/*
 * Builds a diagnostic issue report on demand from several sources at once: the persisted ring log,
 * the live tunnel health, the app's entitlement, device and OS readings, and the mesh report
 * header. `assemble` reads the ring once and uses the same records both as the report's timeline
 * and as the raw records returned beside it. The hop setting comes from the running tunnel when
 * one has started settings, otherwise from stored settings, and is then normalised against the
 * entitlement's hop limit. Verdict lines are derived only from the snapshot's network health
 * codes.
 */
package com.seldafen.app.diag

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.StatFs

import com.seldafen.app.FvpnApplication
import com.seldafen.core.log.ReportFacts
import com.seldafen.core.log.TimelineEvent
import com.seldafen.core.log.VerdictLine
import com.seldafen.core.log.healthCodeCounts
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.wire.HopSetting
import com.seldafen.tunnel.door.Hops
import com.seldafen.tunnel.log.RingLog
import com.seldafen.tunnel.log.RingRecord
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway

import java.util.TimeZone

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Assembles the issue report: the raw ring records and the header-only [ReportDraft] (facts, health counts,
 * verdict lines and timeline).
 */
internal object ReportAssembler {
    /** @property report The header-only draft. @property ringRecords The raw ring buffer records. */
    data class Assembled(val report: ReportDraft, val ringRecords: List<RingRecord>)

    /**
     * Suspends because the stored-settings fallback is a suspend call; it only reads current state
     * and returns a fresh `Assembled` each time.
     */
    suspend fun assemble(context: Context): Assembled {
        val ring = RingLog(RingLog.defaultFile(context))
        val records = ring.readAll()
        /**
         * One timeline event per ring record, in the order `readAll` returns them.
         */
        val timeline = records.map { TimelineEvent(it.millis, it.line) }

        val snap = TunnelRuntime.health.value
        val app = context.applicationContext as? FvpnApplication
        val entitlement = app?.graph?.entitlementStore?.entitlement?.value
        /**
         * Falls back to 1 when the context's application is not an `FvpnApplication` or no
         * entitlement snapshot is present.
         */
        val maxHops = entitlement?.snapshot?.maxHops ?: 1

        /**
         * `runCatching` turns a failed package lookup into "unknown" for both version fields
         * instead of aborting the report.
         */
        val pkg = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val versionName = pkg?.versionName ?: "unknown"
        val versionCode = pkg?.longVersionCode?.toString() ?: "unknown"

        /**
         * If the activity service is unavailable the info is never filled, so `availMem` keeps its
         * default of 0.
         */
        val mi = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mi)
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        /**
         * `currentThermalStatus` needs API 29; a missing PowerManager reads as status 0, reported
         * as "nominal".
         */
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalStatusName(pm?.currentThermalStatus ?: 0)
        } else {
            "unknown"
        }
        val powerSave = pm?.isPowerSaveMode == true
        val stat = runCatching { StatFs(context.filesDir.path) }.getOrNull()
        /**
         * Free bytes are available blocks times block size, e.g. 1,000 blocks of 4,096 bytes gives
         * 4,096,000; 0 when `StatFs` cannot be built.
         */
        val freeStorage = if (stat != null) stat.availableBlocksLong * stat.blockSizeLong else 0L
        val now = System.currentTimeMillis()
        /**
         * Offset at the current instant, daylight saving included, in whole minutes: 3,600,000 ms
         * becomes 60, and integer division truncates any remainder.
         */
        val dstOffset = TimeZone.getDefault().getOffset(now) / 60_000

        val startedHopSetting = TunnelRuntime.startedSettings.value?.hopSetting
        // The running tunnel's settings take precedence; the stored settings are only read when none are started.
        val hopSetting = resolvedHopSetting(startedHopSetting, { TunnelSettingsGateway.current(context).hopSetting }, maxHops)

        // The mesh fragment of the report header; absent when the header has none.
        TunnelMesh.refreshReportHeader()
        /**
         * Read only after the refresh so the header reflects current mesh state.
         */
        val header = TunnelMesh.reportHeader
        /**
         * Null when there is no header or its "mesh" entry is not a JSON object.
         */
        val meshFragment = header?.get("mesh") as? JsonObject
        /**
         * `ringSlots` is a fixed figure here, not read from the ring instance.
         */
        val facts = ReportFacts(
            appVersion = versionName,
            build = versionCode,
            commit = "5906789",
            osVersion = android.os.Build.VERSION.RELEASE ?: "unknown",
            tier = entitlement?.tierOrNull?.wireValue ?: "unknown",
            hops = hopSetting?.hops ?: 0,
            utcOffsetMinutes = dstOffset,
            country = context.resources.configuration.locales[0].country,
            deviceClass = android.os.Build.MODEL ?: "unknown",
            thermalState = thermal,
            lowPower = powerSave,
            memoryAvailableBytes = mi.availMem,
            diskFreeBytes = freeStorage,
            eventsDropped = ring.droppedTotal,
            logStorage = ring.storageMode.name.lowercase(),
            ringSlots = 1200,
            choice = app?.graph?.activeChoice(),
            // The header's generation moment, kept only alongside a mesh fragment.
            generatedAt = (header?.get("generated_at") as? JsonPrimitive)?.longOrNull?.takeIf { meshFragment != null },
            mesh = meshFragment,
        )
        /**
         * `ringRecords` is the same list the timeline above was built from.
         */
        return Assembled(
            report = ReportDraft(
                facts = facts,
                health = healthCodeCounts(
                    visible = snap.visible,
                    historyCodes = HealthHistoryStore.recentCodes(),
                ),
                verdicts = verdictLines(snap),
                events = timeline,
            ),
            ringRecords = records,
        )
    }

    /** One verdict line per network (`net.`) health code; order follows the snapshot. */
    internal fun verdictLines(health: HealthSnapshot): List<VerdictLine> = health.visible
        .filter { it.code.id.startsWith("net.") }
        .map { entry ->
            VerdictLine(
                state = entry.code.id,
                layer = entry.args["layer"] ?: "unknown",
                confidence = entry.args["confidence"] ?: "local",
                noteIds = entry.args["note_ids"].orEmpty().split(",")
                    .mapNotNull { it.trim().toIntOrNull() },
            )
        }

    /**
     * A null setting stays null; any setting for which `Hops.requested` yields exactly one hop
     * under `maxHops` collapses to `HopSetting.SINGLE`, and all others pass through unchanged.
     */
    internal fun effectiveHopSetting(raw: HopSetting?, maxHops: Int): HopSetting? =
        if (raw != null &&
            Hops.requested(raw, maxHops) == 1
        ) {
            HopSetting.SINGLE
        } else {
            raw
        }

    /**
     * The stored-settings lambda runs only when no started setting exists, so stored settings are
     * not read while a tunnel is running; either result is then normalised by
     * `effectiveHopSetting`.
     */
    internal suspend fun resolvedHopSetting(
        startedHopSetting: HopSetting?,
        storedHopSetting: suspend () -> HopSetting?,
        maxHops: Int,
    ): HopSetting? = effectiveHopSetting(startedHopSetting ?: storedHopSetting(), maxHops)

    /** Names for the PowerManager.THERMAL_STATUS_* values. */
    private fun thermalStatusName(status: Int): String = when (status) {
        // Any status outside 0 to 6 maps to "unknown".
        0 -> "nominal"
        1 -> "light"
        2 -> "moderate"
        3 -> "severe"
        4 -> "critical"
        5 -> "emergency"
        6 -> "shutdown"
        else -> "unknown"
    }
}
