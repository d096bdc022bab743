package com.seldafen.app.account

import com.seldafen.app.paywall.PaywallRouting
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.state.AllowancePressure
import com.seldafen.core.wire.Tier

/**
 * An immutable view of the signed-in account's entitlement, derived from the last
 * [MeResponse] snapshot ([snapshot]/[lastSuccessEpochSeconds]) under the current [trust].
 *
 * Every derived field is conditioned on [trust]: an unknown state never yields a tier, quota
 * window or ticket count, so UI renders a neutral "can't confirm" state instead of inventing
 * an allowance.
 */
data class Entitlement(
    val trust: TrustState,
    val snapshot: MeResponse?,
    val lastSuccessEpochSeconds: Long?,
    /** Instant the [snapshot] was trusted as of; defaults to [lastSuccessEpochSeconds]. */
    val trustedAtEpochSeconds: Long? = lastSuccessEpochSeconds,
) {
    /** The tier the UI may show, or `null` when it cannot be confirmed. */
    val tierOrNull: Tier?
        get() = if (trust == TrustState.UNKNOWN) null
            else snapshot?.parsedTier()

    /** Whether this entitlement's trust state is known at all. */
    val isKnown: Boolean get() = trust != TrustState.UNKNOWN

    /** Paywall decision, computed once per instance. */
    private val sells: Boolean by lazy { PaywallRouting.offersUpgrade(this) }

    /** Whether the surface frames what the paywall sells or stays generic. */
    fun offersUpgrade(): Boolean = sells

    /**
     * The window closest to its cap, judged by fraction remaining rather than absolute size.
     *
     * Zero-cap windows are excluded: with no ceiling there is nothing to exhaust or warn
     * about.
     */
    val tightestQuotaWindow: QuotaWindowWire?
        get() {
            if (trust == TrustState.UNKNOWN) return null
            // An empty list after filtering yields null; on equal fractions the earliest window in
            // the list wins.
            return snapshot?.quota
                ?.filter { it.capBytes > 0 }
                ?.minByOrNull { it.remainingBytes.toDouble() / it.capBytes }
        }

    /**
     * Allowance pressure for the tightest window, `null` when no capped quota window is
     * known. A `cap` block reported by the snapshot is passed along to the registry.
     */
    val quotaPressure: AllowancePressure?
        get() {
            val window = tightestQuotaWindow ?: return null
            // The filter in tightestQuotaWindow keeps only positive caps, so this never divides by
            // zero; 200 bytes left of a 1000-byte cap gives 0.2.
            val remainingFraction = window.remainingBytes.toDouble() / window.capBytes
            // Only the exact value "cap" blocks bypass; a null snapshot or any other value passes
            // false.
            val bypassBlocked = snapshot?.blocked == "cap"
            return AppRegistry.allowancePressure(remainingFraction, bypassBlocked)
        }

    /** Whole tickets in hand, or `null` when it cannot be confirmed. Never `0` for unknown. */
    val ticketsRemaining: Long?
        get() = if (trust == TrustState.UNKNOWN) null
            else snapshot?.ticketsRemaining

    /**
     * Seconds until the next ticket, but only when the account is actually waiting for one
     * (a confirmed `0` tickets remaining) and the server has scheduled the next grant. `null`
     * otherwise: unknown never reports a wait it did not measure, and an account holding tickets
     * has nothing to wait for.
     */
    fun ticketWaitSeconds(nowEpochSeconds: Long): Long? {
        val snap = this.snapshot ?: return null
        // Null under unknown trust, so no wait is reported then.
        val remaining = ticketsRemaining ?: return null
        // Zero or a negative count counts as waiting.
        if (remaining > 0) return null
        val next = snap.nextTicketAt ?: return null
        // A grant time at or before now yields null, not zero or a negative wait; next 1000 with
        // now 940 gives 60, with now 1000 gives null.
        return (next - nowEpochSeconds).takeIf { it > 0 }
    }

    companion object {
        /** No authenticated snapshot: renders as "can't confirm", never a derived allowance. */
        val UNKNOWN = Entitlement(
            trust = TrustState.UNKNOWN,
            snapshot = null,
            lastSuccessEpochSeconds = null,
        )
    }
}

internal fun MeResponse.parsedTier(): Tier? {
    // An unrecognised tier string yields null rather than a default tier.
    return Tier.entries.find { it.wireValue == this.tier }
}
