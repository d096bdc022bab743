package com.seldafen.tunnel.service

/**
 * Pure decisions for holding the mesh when the tunnel ends, for roaming on a
 * path change, and for the idle test.
 */
internal object MeshHold {

    /** What to do when the tunnel ends. */
    enum class EndStep { DEVICES_ONLY, KEEP, CLOSE }

    /** @param holding the hold is switched on; @param held the arrangement was
     * kept this session; @param hasRoot a root exists. */
    fun endStep(userStop: Boolean, held: Boolean, holding: Boolean, hasRoot: Boolean): EndStep = when {
        // Checked first, so a kept arrangement with the hold on is kept even on a user stop.
        holding && held -> EndStep.KEEP
        // Only a user stop with the hold off and a root keeps devices. Every other case closes.
        userStop && !holding && hasRoot -> EndStep.DEVICES_ONLY
        else -> EndStep.CLOSE
    }

    /** True when a path was recorded at hold time and differs from [now]. */
    fun pathMoved(atHold: String?, now: String): Boolean =
        atHold != null && atHold != now

    /**
     * When the path moved, write one roam document. Returns whether a roam
     * was written.
     */
    fun roamOnce(atHold: String?, now: String, write: (String) -> Unit): Boolean {
        // A null hold-time path never counts as moved, so nothing is written.
        if (!pathMoved(atHold, now)) return false
        write(RoamDocument.roam("", null))
        return true
    }

    /** Idle when there is no tunnel, no mesh-only session and nothing kept. */
    fun idle(hasTunnel: Boolean, hasMeshOnly: Boolean, hasKept: Boolean): Boolean =
        !hasTunnel && !hasMeshOnly && !hasKept
}
