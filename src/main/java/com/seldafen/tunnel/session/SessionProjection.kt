package com.seldafen.tunnel.session

import com.seldafen.core.log.EventKind
import com.seldafen.core.log.Redaction
import com.seldafen.core.state.Truth
import com.seldafen.core.state.Verdicts
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.TunnelNotice
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.VerdictSnapshot
import com.seldafen.tunnel.service.backupRouteFault
import com.seldafen.tunnel.service.persistFailure

/**
 * The production [SessionSink]: projects session events onto the VPN
 * service, the tunnel runtime's health snapshot and the notifications,
 * and hands idle, start and choice outcomes to the [ProjectionHost].
 */
class SessionProjection(
    private val service: FvpnVpnService,
    private val host: ProjectionHost,
) : SessionSink {

    // The latest snapshot delivered through snap(); read when a notice
    // is arbitrated at flush().
    private var last: Snap? = null

    // The notice code waiting for the next flush().
    private var pending: ReasonCode? = null

    // The raw reason of the latest verdict.
    @Volatile
    var lastRaw: ReasonCode = ReasonCode.NET_IDLE
        private set

    // ── SessionSink ──────────────────────────────────────────────────

    override fun snap(snap: Snap, screen: Truth?) {
        // A snapshot arriving after the service is destroyed is dropped entirely, so `last` keeps
        // the value from before.
        if (service.destroyed) return
        last = snap
        service.state = snap.state
        // Publish the host status derived from the state; null leaves
        // the published status as it is.
        hostStatusOf(snap.state, service.tunnel != null)?.let { TunnelRuntime.publish(it) }
        TunnelRuntime.mutate(service.nowSeconds()) {
            it.copy(
                truth = screen,
                installed = snap.installed,
                borrowed = snap.borrowed,
            )
        }
        // Persist the code of a failed or revoked state.
        (snap.state as? ConnectionState.Failed)?.let { service.persistFailure(it.code) }
        (snap.state as? ConnectionState.Revoked)?.let { service.persistFailure(it.code) }
        service.updateOngoing()
        // A halted session reports idle only when it is not held; a halted and held session stays
        // with the host.
        if (snap.idle || (snap.halted && !snap.held)) host.idled(snap)
    }

    /**
     * Only the latest code is kept: a second notify before flush() replaces the first, so the
     * earlier one is never emitted.
     */
    override fun notify(code: ReasonCode) { pending = code }

    // Emits the pending code once: budget codes are raised on the health
    // snapshot, any other code is posted as the notice noticeFor picks.
    override fun flush() {
        // The pending code is cleared before the destroyed check, so a destroyed service discards
        // it rather than keeping it for later.
        val code = pending ?: return
        pending = null
        if (service.destroyed) return
        // These two codes never reach noticeFor; it would return null for them anyway.
        if (code == ReasonCode.NE_SESSION_ENDS_SOON || code == ReasonCode.SESSION_BUDGET_LOW) {
            TunnelRuntime.mutate(service.nowSeconds()) { it.raise(code) }
            return
        }
        // The notice depends on the snapshot from the latest snap(), not on the one current when
        // notify() was called.
        val notice = noticeFor(code, last, host.posture) ?: return
        service.notifications.post(notice, service.contentIntent())
    }

    override fun allowance(pressure: String?, cut: ReasonCode?) {
        if (service.destroyed) return
        // A non-null `cut` wins over any pressure level; a null or unrecognised pressure posts
        // nothing.
        if (cut != null) service.notifications.post(TunnelNotice.AllowanceSpent)
        else when (pressure) {
            "quarter" -> service.notifications.post(TunnelNotice.AllowanceLow(25))
            "tenth" -> service.notifications.post(TunnelNotice.AllowanceLow(10))
            else -> {}
        }
    }

    override fun ring(kind: EventKind, values: Map<String, String>) {
        if (service.destroyed) return
        service.event(kind, values)
    }

    override fun verdict(raw: ReasonCode, latched: ReasonCode, layer: String, confidence: String, notes: List<Int>) {
        if (service.destroyed) return
        // Set before the snapshot work, so it reflects this verdict even if a later step throws.
        lastRaw = raw
        val nowSeconds = service.nowSeconds()
        // Ring event: the raw reason, the notes if any, and the transmit
        // byte total when counters are known.
        val ringFields = mutableMapOf("reason" to raw.id)
        if (notes.isNotEmpty()) ringFields["notes"] = notes.joinToString(",")
        // The byte total is logged only as a power-of-two bucket.
        TunnelRuntime.facts.value?.counters?.let {
            ringFields["bytes"] = Redaction.bucketPowerOfTwo(it.txWireBytes).toString()
        }
        service.event(EventKind.VERDICT, ringFields)
        TunnelRuntime.record(VerdictSnapshot(raw, layer, confidence, notes, nowSeconds))
        // Network entries are always cleared; an unhealthy latched code is
        // raised again unless the QLink truth holds network verdicts.
        val healthy = Verdicts.isHealthy(latched)
        // Holding only matters for unhealthy codes; a healthy code is never raised.
        val held = !healthy &&
            (host.qlinkTruth?.netVerdictsHeld == true)
        TunnelRuntime.mutate(nowSeconds) { s ->
            val cleared = s.clearNetEntries()
            // The entry is raised with the latched code, not the raw one; the raw code only
            // reaches the ring event and the recorded snapshot.
            if (healthy || held) cleared
            else cleared.raise(latched, mapOf(
                "layer" to layer,
                "confidence" to confidence,
                "note_ids" to notes.joinToString(","),
            ))
        }
        // An unhealthy verdict is handed to the backup-route fault path.
        if (!healthy) backupRouteFault(service, latched)
    }

    // Clears the budget and renew-gap entries, publishes the installed
    // location, then commits the host's choice and completes the start.
    override fun installed(location: String, swap: Boolean) {
        // This handler has no destroyed check, so these steps also run after the service is
        // destroyed.
        TunnelRuntime.mutate(service.nowSeconds()) {
            it.clear(ReasonCode.NE_SESSION_ENDS_SOON)
                .clear(ReasonCode.SESSION_BUDGET_LOW)
                .clear(ReasonCode.NE_RENEW_GAP)
        }
        TunnelRuntime.publishLastLocation(location)
        // The choice is committed before startDone(), so the host sees it when the start
        // completes.
        host.commitChoice()
        host.startDone()
    }

    override fun startRefused(code: ReasonCode) {
        if (service.destroyed) return
        host.startRefused(code)
    }

    override fun switchRefused(code: ReasonCode?) {
        // A null code leaves the pending choice in place and only publishes the refusal.
        if (code != null) host.abandonChoice()
        TunnelRuntime.publishSwitchRefused(code)
    }
}
