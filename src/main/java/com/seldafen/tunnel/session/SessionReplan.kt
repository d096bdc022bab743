/*
 * Re-plans the route of a running chain from inside the tunnel, in one pass per call. The guards
 * read the slot and the section through the supplied lambdas each time `run` is called. The busy
 * flag is claimed only after those guards pass. The steps then run in order: build the plan, build
 * the body, post it, decode the reply and hand it to the section. Every refusal logs a
 * `result=refused` line and returns, except the silent early guards.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.wire.PortRotationSetting
import com.seldafen.tunnel.door.Answered
import com.seldafen.tunnel.door.ConnectCalls
import com.seldafen.tunnel.door.PlanRequest
import com.seldafen.tunnel.door.bodyRequestOf
import com.seldafen.tunnel.qlink.QLinkHop
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.ProviderFailure
import com.seldafen.tunnel.service.currentMemory
import timber.log.Timber
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-tunnel re-plan of a running chain. Guards: live slot, section installed, no pinned exit,
 * one re-plan in flight at a time ([busy]). Builds a fresh plan from the running settings, the
 * current entitlement, market ask and caps, posts it through the connect client and hands the
 * accepted answer to `section.replanAnswer`. `route.switch` lines carry level=chain.
 */
internal class SessionReplan(
    private val service: FvpnVpnService,
    private val installedSlot: () -> Slot?,
    private val section: () -> TunnelSection?,
) {
    /**
     * Shared by all callers of `run`. It is claimed with compareAndSet and released only in the
     * `finally` block, so a second call made while one is in flight is refused rather than queued.
     */
    private val busy = AtomicBoolean(false)

    suspend fun run(reason: String, capsAdd: List<String>, exitPubkey: String) {
        // The slot, section and pinned-exit guards come before the busy claim, so these silent
        // returns never leave the flag held.
        val slot = installedSlot() ?: return
        val section = section() ?: return
        if (slot.ask.ip != null) return // pinned exit
        if (!busy.compareAndSet(false, true)) {
            Timber.tag(TAG).i("route.switch level=chain trigger=%s result=refused why=busy", reason)
            return
        }
        try {
            val settings = slot.built.settings
            val memory = service.currentMemory().orEmpty()
            val tNow = service.nowSeconds()
            val row = service.store.entitlement()
            val ask = service.identity.marketAsk()
            val extras = section.prepareConnect()
            // This cap decision feeds the plan's `udpPoliced` and `policed` fields, and its
            // `policed` value is written back to `slot.caps` once the answer has been handed over.
            val caps = QLinkHop.capDecision(slot.caps, memory, tNow)
            val rotationOn = settings.portRotation == PortRotationSetting.AUTOMATIC
            val plan = ConnectCalls.plan(PlanRequest(
                setting = settings.hopSetting,
                market = ask.row, cc = ask.cc,
                maxHops = row?.maxHops,
                dropped = slot.built.sentTransitCc,
                udpPoliced = caps.fwd, policed = caps.policed,
                carrierOk = row?.carrierOk() ?: false, rotationOn = rotationOn,
                extraCaps = extras?.caps ?: emptyList(), capsAdd = capsAdd,
                replan = true))
            val req = if (plan != null) {
                ConnectCalls.body(bodyRequestOf(
                    voucher = slot.voucher, location = slot.location, plan = plan, require = emptyList(),
                    meetEph = extras?.meetEph, routeManual = service.identity.routeHintsOff(), exitPubkey = exitPubkey,
                    smart = slot.built.smart, label = service.identity.laneS.labelFor(slot.voucher)))
            } else {
                null
            }
            // Checking `plan` and `req` together lets a null body from `ConnectCalls.body` be
            // logged the same way as a missing plan, with `why=no_plan`.
            if (plan == null || req == null) {
                Timber.tag(TAG).i("route.switch level=chain trigger=%s result=refused why=no_plan", reason)
                return
            }
            val reply = try {
                service.connectClient().connect(slot.voucher, slot.location, req, service.identity.netForAccess())
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                Timber.tag(TAG).i(
                    "route.switch level=chain trigger=%s result=refused why=%s",
                    reason, ProviderFailure.of(failure).reasonCode.id)
                return
            }
            // The reply is decoded as a 200.
            val answered = ConnectCalls.answer(
                200, reply.body, settings.hopSetting, viaTransit = false,
                market = ask.row, maxHops = row?.maxHops,
                userOn = rotationOn, dialMemory = null)
            // Any decoded answer that is not `Answered.Accepted` ends the re-plan with
            // `why=no_overlay`, and nothing is passed to the section.
            val accepted = answered as? Answered.Accepted ?: run {
                Timber.tag(TAG).i("route.switch level=chain trigger=%s result=refused why=no_overlay", reason)
                return
            }
            section.replanAnswer(QLinkHop.replanInput(accepted.answer, accepted.doc, exitPubkey))
            // This runs only after `replanAnswer` returns, so `slot.caps` is unchanged if the
            // hand-off throws.
            if (plan.fwdSent) slot.caps = QLinkHop.CapDecision(caps.policed, true)
            Timber.tag(TAG).i("route.switch level=chain trigger=%s result=sent", reason)
        } finally {
            // Runs on every exit after the claim: normal completion, a refusal return, a rethrown
            // cancellation or any other exception.
            busy.set(false)
        }
    }

    private companion object {
        const val TAG = "NE"
    }
}
