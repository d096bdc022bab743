package com.seldafen.app.assistant

import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.DNSChoice
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.PortRotationSetting
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.Hops
import com.seldafen.tunnel.service.SessionFacts

/**
 * Pure builder that turns live app state into a wire-shaped [AskContextEnvelope].
 *
 * Every field placed on the returned envelope is a bucket/id token or an
 * enum/boolean string. Nothing here reads files, transcripts or message bodies.
 *
 * `app_routing` has no `TunnelSettings` equivalent and is therefore always
 * `"unsupported"`.
 */
object AskContext {

    /** `dns` enum → the wire string. */
    private fun wireDns(choice: DNSChoice): String = when (choice) {
        // Every choice other than AUTOMATIC and CUSTOM, including any added later, is sent as
        // "filtering".
        DNSChoice.AUTOMATIC -> "automatic"
        DNSChoice.CUSTOM -> "custom"
        else -> "filtering"
    }

    /**
     * No else branch, so a new setting value must get its own wire string here.
     */
    private fun wireRotation(setting: PortRotationSetting): String = when (setting) {
        PortRotationSetting.AUTOMATIC -> "auto"
        PortRotationSetting.OFF -> "off"
    }

    /**
     * `HopSetting` → the wire string. `ALWAYS` and `ALWAYS_THREE` both collapse to
     * `"on"`. The wire enum is `on | off | when_needed`.
     */
    private fun wireMultihop(setting: HopSetting): String = when (setting) {
        HopSetting.AUTOMATIC -> "when_needed"
        HopSetting.ALWAYS, HopSetting.ALWAYS_THREE -> "on"
        HopSetting.SINGLE -> "off"
    }

    /**
     * Build the `ask_context` envelope.
     *
     * - [entry] / [form] — reason + surface of the request.
     * - [coreVersion] — core version, if known.
     * - [channel] — update channel name.
     * - [snapshot] — live `AppSnapshot`: connection + diagnostic state, banner codes,
     *   pending-reconnect set.
     * - [settings] — shipped `TunnelSettings`.
     * - [sessionFacts] — live `SessionFacts` (null when no session snapshot exists yet).
     * - [accessMethod] — live access method name (e.g. "door"), placed as-is on
     *   `conn.access`. Not derivable from `TunnelSettings` alone.
     * - [maxHops] — the requested-hops cap.
     * - [nowEpochSeconds] — current time, used to bucket the session age.
     */
    fun build(
        entry: String,
        form: String,
        coreVersion: String?,
        channel: String,
        snapshot: AppSnapshot,
        settings: TunnelSettings,
        sessionFacts: SessionFacts?,
        accessMethod: String?,
        maxHops: Int = 1,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): AskContextEnvelope {
        // With no session facts there is no start time, so conn.since stays null rather than being
        // bucketed.
        val started = sessionFacts?.startedAtEpochSeconds

        // A start time later than now is clamped to an age of 0 before bucketing, so a clock
        // behind the start never yields a negative age; now 1000 and start 1060 buckets 0. Only
        // the first visible health code is sent, and pending reconnects are reduced to whether any
        // exist.
        val conn = AskConn(
            state = AskDiag.connectionStateWord(snapshot.connection),
            hops = Hops.requested(settings.hopSetting, maxHops),
            access = accessMethod,
            since = started?.let { AppRegistry.ageBucket((nowEpochSeconds - it).coerceAtLeast(0L)) },
            lastCode = snapshot.health.visible.firstOrNull()?.code?.id,
            pendingReconnect = snapshot.pendingReconnect.isNotEmpty(),
        )

        // splitTunnel is the inverse of routeAllApps. onDemand sends the enum name lowercased, so
        // renaming an entry changes the wire value.
        val cfg = AskContextSettings(
            killSwitch = if (settings.killSwitch) "on" else "off",
            onDemand = settings.onDemand.name.lowercase(),
            dns = wireDns(settings.dns),
            rotation = wireRotation(settings.portRotation),
            multihop = wireMultihop(settings.hopSetting),
            // Android has no appRouting setting on the wire.
            appRouting = "unsupported",
            splitTunnel = if (settings.routeAllApps) "off" else "on",
            allowLan = if (settings.allowLocalNetwork) "on" else "off",
        )

        return AskContextEnvelope(
            entry = entry,
            form = form,
            coreVersion = coreVersion,
            channel = channel,
            conn = conn,
            settings = cfg,
        )
    }
}
