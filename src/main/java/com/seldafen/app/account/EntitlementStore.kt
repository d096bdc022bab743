package com.seldafen.app.account

import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.MeBelief
import com.seldafen.core.wire.ReasonCode

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the current entitlement belief and the last refresh failure. The clock returns epoch
 * seconds, and every timestamp here uses that unit.
 */
class EntitlementStore(
    private val client: ControlPlaneClient,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val restoreBillingBeforeFirstFetch: suspend () -> Unit = {},
) {
    private val _entitlement = MutableStateFlow(Entitlement.UNKNOWN)
    val entitlement: StateFlow<Entitlement> = _entitlement.asStateFlow()

    // The reason code from the most recent failed refresh, or null once one
    // succeeds or the tier is forgotten.
    private val _lastFailure = MutableStateFlow<ReasonCode?>(null)
    val lastFailure: StateFlow<ReasonCode?> = _lastFailure.asStateFlow()

    /**
     * Increments on every account change. Consumers that persist
     * account-derived state can snapshot this before a read-modify-write and
     * abort the write if it advanced.
     */
    private val _accountEpoch = MutableStateFlow(0)
    val accountEpoch: StateFlow<Int> = _accountEpoch.asStateFlow()

    fun accountChanged() {
        _accountEpoch.value += 1
    }

    // Serializes refresh and forgetTier.
    private val mutex = Mutex()
    private val billingRestored = AtomicBoolean(false)
    private var lastAttemptEpochSeconds: Long? = null

    /**
     * Due-gated refresh against the control plane; force skips the due
     * check. Transport failures demote an existing belief to
     * STALE_BUT_KNOWN while it is still trusted instead of erasing it.
     */
    suspend fun refresh(force: Boolean = false): Entitlement =
        mutex.withLock {
            // Billing restore runs once, before the first fetch; its failure is ignored.
            if (billingRestored.compareAndSet(false, true)) {
                runCatching { restoreBillingBeforeFirstFetch() }
            }
            val now = clock()
            val last = lastAttemptEpochSeconds
            val current = _entitlement.value
            val belief =
                current.snapshot?.let { MeBelief(it.entitled, it.paidUntil) }
            if (!force && !AppRegistry.meReadDue(now, last, belief).due) return@withLock _entitlement.value
            // Recorded before the call, so a failed or throttled attempt still counts as the last
            // attempt for the due check.
            lastAttemptEpochSeconds = now
            val outcome =
                try {
                    client.call("POST", ME_PATH, null, true, force)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ControlPlaneOutcome.TransportFailed(e.message ?: "unknown")
                }
            applyOutcome(outcome, now)
            // Returns the state after applyOutcome has run, all inside the lock.
            _entitlement.value
        }

    /**
     * Resets the entitlement belief to UNKNOWN and clears the last failure.
     */
    suspend fun forgetTier() {
        mutex.withLock {
            // lastAttemptEpochSeconds is kept, so a later non-forced refresh is still gated by the
            // earlier attempt time.
            _entitlement.value = Entitlement.UNKNOWN
            _lastFailure.value = null
        }
    }

    private fun applyOutcome(outcome: ControlPlaneOutcome, now: Long) {
        when (outcome) {
            is ControlPlaneOutcome.Sent -> {
                if (outcome.status == 200) {
                    val me = MeResponse.parse(outcome.body)
                    if (me != null) {
                        _lastFailure.value = null
                        _entitlement.value =
                            Entitlement(TrustState.FRESH, me, lastSuccessEpochSeconds = now)
                        // Skips the demotion below; only a parsed 200 body marks the belief FRESH.
                        return
                    }
                    // shape mismatch: the body could not be parsed
                    _lastFailure.value = ReasonCode.CP_INTERNAL
                } else {
                    _lastFailure.value = AppRegistry.refusalCode(outcome.body)
                }
                // Demote: a still-trusted earlier success keeps it
                // STALE_BUT_KNOWN, otherwise UNKNOWN.
                demote(now)
                return
            }
            // Belief and lastFailure are left exactly as they were, and no demotion happens.
            ControlPlaneOutcome.Throttled -> {
                // Throttled: belief and last failure stay unchanged.
            }
            is ControlPlaneOutcome.TransportFailed -> {
                _lastFailure.value = ReasonCode.CP_UNREACHABLE
                demote(now)
                return
            }
        }
    }

    private fun demote(now: Long) {
        val current = _entitlement.value
        val success = current.lastSuccessEpochSeconds
        _entitlement.value =
            if (success != null && AppRegistry.trusted(success, now)) {
                // lastSuccessEpochSeconds is kept, so repeated failures never extend the trust
                // window; only trustedAtEpochSeconds moves to now.
                current.copy(trust = TrustState.STALE_BUT_KNOWN, trustedAtEpochSeconds = now)
            } else {
                Entitlement.UNKNOWN
            }
    }

    companion object {
        const val ME_PATH = "/v1/me"
    }
}
