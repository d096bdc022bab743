package com.seldafen.app.billing.web

import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.ControlPlaneOutcome
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.billing.shownForSettle
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.edition.Edition
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.Handoff
import com.seldafen.app.registry.SettleShown
import com.seldafen.app.registry.SettleStep
import com.seldafen.core.wire.ReasonCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * The web checkout driver: mints or carries a hand-off, opens it, and polls
 * its status. The policy — the carry rule, the status decoding and the
 * settle rule — lives in [AppRegistry]; this class is only the IO around it.
 * It never writes the entitlement store directly: a settled status triggers
 * a fresh entitlement refresh.
 */
class WebCheckout(
    private val client: ControlPlaneClient,
    private val entitlementStore: EntitlementStore,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    /** The rung passed to the status decoder. */
    private val rung: () -> String,
    private val locale: () -> String,
    /** TV never opens a browser and goes straight to [WebCheckoutState.OtherDevice]. */
    private val isTv: Boolean,
    private val partner: () -> String? = { Edition.partner },
) {
    private val _state = MutableStateFlow<WebCheckoutState>(WebCheckoutState.Idle)
    val state: StateFlow<WebCheckoutState> = _state

    private var host: CheckoutHost? = null
    /** True between a browser open and the next resume, which then runs
     *  the confirm poll. */
    private var awaitingReturn = false
    private var job: Job? = null
    /** The held hand-off, kept for the carry rule and the status poll. */
    private var held: Handoff? = null

    init {
        // A change of the linked account, or an account epoch bump, cancels
        // the in-flight status loop and clears the held hand-off.
        scope.launch {
            entitlementStore.entitlement
                .map { it.snapshot?.account?.let { a -> a.linked to a.accountIdLast4 } }
                .distinctUntilChanged()
                .drop(1)
                .collect { forget() }
        }
        // Same rule for the epoch: its current value is skipped, and only a later bump forgets.
        scope.launch { entitlementStore.accountEpoch.drop(1).collect { forget() } }
    }

    fun attach(host: CheckoutHost?) {
        this.host = host
    }

    /** Store builds never run the backend checkout.
     *  Sticky: re-entry must not lose the note, so [forget] leaves it. */
    fun showStoreManaged(manageUrl: String?) {
        _state.value = WebCheckoutState.StoreManaged(manageUrl)
    }

    /** Start a checkout. Does nothing while a hand-off is being opened. A
     *  held hand-off is re-opened when the carry rule allows it; otherwise
     *  a fresh one is minted. */
    fun start() {
        // A repeated start while a hand-off is being minted or opened returns here; otherwise it
        // would cancel that job mid-open through run.
        if (_state.value == WebCheckoutState.Opening) return
        run { begin(force = false) }
    }

    /** Carry forward explicitly (the "continue" button), unless already entitled. */
    fun continueCheckout() = run { if (!alreadyEntitled()) begin(force = false) }

    /** Start again explicitly: unless already entitled, always mints a
     *  fresh hand-off. */
    fun startAgain() = run { if (!alreadyEntitled()) begin(force = true) }

    /** The "I've paid — check again" affordance: re-poll the held hand-off
     *  now, on the confirm rung. No-op without a hand-off (there is nothing
     *  to confirm against). */
    fun checkAgain() = run { if (held != null) poll("confirm", fromAttempt = 0, checking = true) }

    /** The app came back to the foreground: a still-awaited browser return
     *  while paying arms the confirm poll. */
    fun onResume() {
        if (!awaitingReturn) return
        awaitingReturn = false
        // The flag is cleared either way; the confirm poll runs only if the checkout is still
        // paying, not after it expired, failed or finished.
        if (_state.value is WebCheckoutState.Paying) {
            run { poll("confirm", fromAttempt = 0, checking = true) }
        }
    }

    /** The account scope changed: cancel the running job, drop the held
     *  hand-off and return to [WebCheckoutState.Idle], unless the app is in
     *  the sticky [WebCheckoutState.StoreManaged] treatment, which re-entry
     *  must not lose. */
    fun forget() {
        job?.cancel()
        held = null
        awaitingReturn = false
        // StoreManaged is sticky and survives an account change.
        if (_state.value !is WebCheckoutState.StoreManaged) {
            _state.value = WebCheckoutState.Idle
        }
    }

    // Every entry point goes through here, so at most one poll or settle loop runs: starting a new
    // block cancels whichever one was running.
    private fun run(block: suspend () -> Unit) {
        job?.cancel()
        job = scope.launch { block() }
    }

    private suspend fun alreadyEntitled(): Boolean {
        // A forced read, not the cached snapshot.
        val snapshot = entitlementStore.refresh(force = true).snapshot ?: return false
        if (!snapshot.entitled) return false
        // Already entitled: the settle loop runs in this same job and ends the checkout.
        activate()
        return true
    }

    private suspend fun begin(force: Boolean) {
        val account = entitlementStore.entitlement.value.snapshot?.account
        if (account == null) {
            _state.value = WebCheckoutState.NeedAccount
            return
        }
        if (!account.linked) {
            _state.value = WebCheckoutState.NeedAccount
            return
        }
        _state.value = WebCheckoutState.Opening
        // Reuse the held hand-off only when no fresh mint was asked for and
        // the carry rule allows it.
        val handoff = held?.takeIf { !force && AppRegistry.checkoutReuse(it, clock()) }
            ?: mintHandoff()
            ?: return
        // Stored before opening because poll reads the hand-off from this field, not from a
        // parameter.
        held = handoff
        open(handoff)
    }

    /** Mint via `POST /v1/billing/checkout/handoff`. Any refusal surfaces as
     *  a typed failure, never a retry loop. */
    private suspend fun mintHandoff(): Handoff? {
        val body = AppRegistry.checkoutBody(locale(), partner())
            ?: return fail(ReasonCode.CP_INTERNAL)
        return when (val outcome = client.call("POST", HANDOFF_PATH, body, withDevice = true)) {
            is ControlPlaneOutcome.Sent -> if (outcome.status in 200..299) {
                val fresh = AppRegistry.checkoutStart(outcome.body)
                if (fresh == null) {
                    // A 2xx the platform cannot read is malformed wire, never
                    // an empty success a sheet would silently swallow.
                    fail(ReasonCode.CP_INTERNAL)
                } else {
                    fresh
                }
            } else {
                val code = AppRegistry.refusalCode(outcome.body)
                fail(code)
            }
            ControlPlaneOutcome.Throttled -> fail(ReasonCode.CP_RATE_LIMITED)
            is ControlPlaneOutcome.TransportFailed -> fail(ReasonCode.CP_UNREACHABLE)
        }
    }

    // Returning null lets callers use this as the mint result, so begin stops with the failure
    // shown.
    private fun fail(code: ReasonCode): Handoff? {
        _state.value = WebCheckoutState.Failed(ReasonCopy.of(code))
        return null
    }

    private suspend fun open(handoff: Handoff) {
        // On TV, or when no browser takes the URL, show it for another device.
        val opened = !isTv && host?.open(handoff.url) == true
        if (opened) {
            // Set before polling so a later onResume can replace this browser poll with the
            // confirm poll.
            awaitingReturn = true
            _state.value = WebCheckoutState.Paying(handoff.url, via = "browser")
            poll("browser", fromAttempt = 0, checking = false)
        } else {
            _state.value = WebCheckoutState.OtherDevice(handoff.url)
            poll("other", fromAttempt = 0, checking = false)
        }
    }

    /** The status loop. The wait between reads comes from the decoded step,
     *  throttles are a fixed 2 s re-read, and a failed or malformed read is
     *  treated as a pending status. */
    private suspend fun poll(opened: String, fromAttempt: Int, checking: Boolean) {
        // If forget cleared the hand-off, there is nothing to poll.
        val handoff = held ?: return
        if (checking) _state.value = WebCheckoutState.Checking
        var attempt = fromAttempt
        while (true) {
            val out = try {
                client.call("GET", STATUS_PATH + "?ref=" + handoff.ref, body = null, withDevice = false)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // A thrown read counts as a transport failure and never ends the poll.
                ControlPlaneOutcome.TransportFailed(e.javaClass.simpleName)
            }
            val body = when (out) {
                // A throttled read is not decoded and does not advance the attempt, so throttles
                // never use up the decoder's budget.
                ControlPlaneOutcome.Throttled -> {
                    delay(THROTTLE_WAIT_MS)
                    continue
                }
                is ControlPlaneOutcome.TransportFailed -> PENDING_BODY
                is ControlPlaneOutcome.Sent -> if (out.status == 200) out.body ?: PENDING_BODY else PENDING_BODY
            }
            val step = AppRegistry.statusDecode(
                body = body,
                rung = rung(),
                via = opened,
                n = attempt,
                expiresAt = handoff.expiresAt,
                now = clock(),
            )
                // Decoding failed: fall back to a synthesized pending read.
                ?: AppRegistry.statusDecode(
                    body = PENDING_BODY,
                    rung = rung(),
                    via = opened,
                    n = attempt,
                    expiresAt = handoff.expiresAt,
                    now = clock(),
                )
                // Not even the pending read decodes: stop and show the
                // unfinished state.
                ?: return unfinished(handoff)
            when (step.status) {
                "settled" -> return activate()
                "expired" -> {
                    _state.value = WebCheckoutState.Expired
                    return
                }
                // Anything else: nothing settled yet. The confirm rung says
                // so; the loop goes on while the step gives a wait.
                else -> {
                    // On the confirm rung each pending read already shows the unfinished note
                    // while polling continues.
                    if (opened == "confirm") _state.value = WebCheckoutState.Unfinished(handoff.url)
                    // A step with no wait ends polling in the unfinished state, with the hand-off
                    // still held for checkAgain.
                    val next = step.afterSecs ?: return unfinished(handoff)
                    // The step wait is in seconds, e.g. 5 becomes a 5,000 ms delay.
                    delay(next * 1000)
                    attempt += 1
                }
            }
        }
    }

    private fun unfinished(h: Handoff) {
        _state.value = WebCheckoutState.Unfinished(h.url)
    }

    /** Settled: re-read the entitlement until the settle rule reports it
     *  settled or gives up. */
    private suspend fun activate() {
        _state.value = WebCheckoutState.Activating
        var attempt = 0
        var shown: SettleShown? = null
        while (true) {
            // shown is null before the first entitlement read.
            when (val step = AppRegistry.purchaseSettle(attempt, shown, null)) {
                SettleStep.Settled -> {
                    held = null
                    awaitingReturn = false
                    _state.value = WebCheckoutState.Done
                    // Brought to front whenever a host is attached.
                    host?.bringToFront()
                    return
                }
                // Giving up leaves the state at Activating and keeps the held hand-off.
                SettleStep.GiveUp -> return
                is SettleStep.Read -> {
                    if (step.afterSecs > 0) delay(step.afterSecs * 1000)
                    shown = entitlementStore.refresh(force = true).shownForSettle()
                    attempt += 1
                }
            }
        }
    }

    private companion object {
        /** Fixed re-read wait after a throttled read. */
        const val THROTTLE_WAIT_MS = 2_000L

        // Control-plane paths.
        const val HANDOFF_PATH = "/v1/billing/checkout/handoff"
        const val STATUS_PATH = "/v1/checkout/status"

        /** What a failed or unreadable read is treated as: a pending status. */
        const val PENDING_BODY = "{\"status\":\"pending\"}"
    }
}
