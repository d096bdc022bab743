package com.seldafen.app.shell

/**
 * The result of an action: started, refused with a readable reason, or applied.
 */
public sealed interface Outcome {
    /** The action was started. */
    public data object Started : Outcome

    /** The action did not proceed, with a reason that can be shown. */
    public data class Refused(val reason: String) : Outcome

    /** The action was applied. */
    public data object Applied : Outcome
}
