package com.seldafen.tunnel.session

import androidx.lifecycle.lifecycleScope
import com.seldafen.core.wire.PortRotationSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.door.ConnectCalls
import com.seldafen.tunnel.qlink.pqEntry
import com.seldafen.tunnel.service.DatapathFacts
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.pqOn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The per-tick chores: reads one `uapiGet` dump, projects facts, and runs the
 * housekeeping that rides the tick cadence — dial-memory persistence,
 * rotation-policy re-push, the health projection and the fleet pause edge —
 * then updates the ongoing notification.
 */
internal class TickChores(
    private val service: FvpnVpnService,
    private val rt: SessionRuntime,
    private val projection: SessionProjection,
) {
    /** Ticks since the rotation policy was last pushed. */
    private var ticksSinceRotationPolicy = 0

    /** Last tick's fleet-paused value, for the pause edge. */
    private var fleetWasPaused = false

    /** One tick; a missing tunnel or a failed `uapiGet` skips it. */
    fun run() {
        val running = service.tunnel ?: return
        // A throwing uapiGet is treated like a missing dump, so the whole tick is skipped,
        // including the notification update.
        val dump = runCatching { running.uapiGet() }.getOrNull() ?: return

        val facts = DatapathFacts.parse(dump, service.nowSeconds())
        publishFacts(facts)

        persistDialMemoryIfChanged(facts.dialMemory)

        pushRotationPolicyEvery(running)

        quality(facts)
        mesh(dump)
        service.updateOngoing()
    }

    private fun publishFacts(facts: DatapathFacts) {
        TunnelRuntime.publish(facts)
        TunnelRuntime.publishPqOn(facts.pqOn())
        TunnelRuntime.publishLiveTwoHopRelay(facts.twoHop)
        TunnelRuntime.publishLiveEndpoint(facts.liveEndpoint)
    }

    private fun quality(facts: DatapathFacts) {
        val truth = rt.qlinkTruth
        // Whether the backup route is known not to be blocked.
        val allowanceAllows = service.backupRoute.blocked(projection.lastRaw) == false
        TunnelRuntime.mutate(service.nowSeconds()) { q ->
            // An unblocked route clears the exhausted-allowance reason.
            var q = if (allowanceAllows) q.clear(ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED) else q
            q.pqEntry(truth, facts.pqState)
        }
    }

    /**
     * Hands the mesh root this tick's dump and stops the session on the edge
     * where the mesh starts pausing the fleet.
     */
    private fun mesh(dump: String) {
        val leader = service.meshRoot
        leader?.onTick { dump }
        val paused = leader?.pausesFleet == true
        // Fires only on the not-paused-to-paused edge, so meshStop runs once per pause rather than
        // every tick. A null mesh root counts as not paused, which re-arms the edge.
        if (paused && !fleetWasPaused) rt.inputs.meshStop()
        fleetWasPaused = paused
    }

    /**
     * Persist this tick's dial memory under the current network key. Only a
     * value that actually changed is written; a null one leaves it untouched.
     */
    private fun persistDialMemoryIfChanged(current: String?) {
        val s = service
        // The cached value is updated before the write is launched. A failed putDial is not
        // retried until the dial memory changes again.
        if (current == null || current == s.lastPersistedDialMemory) return
        s.lastPersistedDialMemory = current
        // Prefer the live watcher key; fall back to the stored key.
        val key = s.roamer?.currentNetworkKey ?: s.memoryNetworkKey
        s.memoryNetworkKey = key
        s.lifecycleScope.launch(Dispatchers.IO) { s.memoryBook.putDial(key, current) }
    }

    /**
     * Every [ROTATION_POLICY_TICKS] ticks, re-pushes the outer-pool rotation
     * policy built from the port-rotation setting and the market row. A refused
     * push is only logged.
     */
    private fun pushRotationPolicyEvery(running: FvpnTunnel) {
        // Pre-increment means ticks 1 to 14 return early and tick 15 pushes and resets, so the
        // first push comes 15 ticks after construction.
        if (++ticksSinceRotationPolicy < ROTATION_POLICY_TICKS) return
        ticksSinceRotationPolicy = 0
        val s = service
        s.lifecycleScope.launch(Dispatchers.IO) {
            val mode = s.store.settings().portRotation
            val ask = s.identity.marketAsk()
            val lines = ConnectCalls.rotationLines(
                mode == PortRotationSetting.AUTOMATIC,
                ask.row,
            ) ?: return@launch
            // A refusal is logged by exception class only, and the policy waits for the next push
            // cycle.
            runCatching { running.uapiSet("$lines\n") }.exceptionOrNull()?.let { e ->
                Timber.tag(TAG).w("rotation policy refused err=%s", e::class.java.simpleName)
            }
        }
    }

    companion object {
        /** Ticks between rotation-policy re-pushes. */
        const val ROTATION_POLICY_TICKS = 15

        private const val TAG = "NE"
    }
}
