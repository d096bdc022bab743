package com.seldafen.app.paywall

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app-scoped bus the paywall sheet is raised on.
 */
object UpsellCenter {
    /**
     * Holds at most one upsell. A later raise replaces the current one rather than queueing behind
     * it.
     */
    private val _raised = MutableStateFlow<Upsell?>(null)
    val raised: StateFlow<Upsell?> = _raised.asStateFlow()

    /** The carry of the last raised upsell; null when that upsell had none. */
    @Volatile
    var carryForPaywall: PaywallCarry? = null
        private set

    /**
     * A null upsell is a no-op: it neither dismisses the sheet nor clears carryForPaywall.
     */
    fun raise(upsell: Upsell?) {
        if (upsell != null) {
            _raised.value = upsell
            carryForPaywall = upsell.carry
        }
    }

    /**
     * carryForPaywall is left as is, so it still holds the last raised carry after dismissal.
     */
    fun dismiss() {
        _raised.value = null
    }

    /**
     * Raises [upsell] unless it is null, [key] is null, or [key] equals [lastShown].
     *
     * Returns whether it raised, and the key to pass as [lastShown] on the next call.
     */
    fun raiseAutomaticOnce(
        upsell: Upsell?,
        /** A stable key for the event. */
        key: String?,
        /** The key the previous call returned. */
        lastShown: String?,
    ): AutoRaise {
        // lastShown is returned unchanged when nothing fires, so a null upsell or key does not
        // reset the dedup. The same key stays suppressed.
        if (upsell == null || key == null || key == lastShown) {
            return AutoRaise(fired = false, key = lastShown)
        }
        raise(upsell)
        return AutoRaise(fired = true, key = key)
    }

    data class AutoRaise(val fired: Boolean, val key: String?)
}
