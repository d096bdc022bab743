package com.seldafen.app.account

/** The outcome of one control-plane request. */
sealed interface ControlPlaneOutcome {
    /** The control plane answered; [status] is its HTTP status and [body] its raw text. */
    data class Sent(val status: Int, val body: String) : ControlPlaneOutcome

    /** The request was throttled. */
    data object Throttled : ControlPlaneOutcome

    /** The request failed in transport; [message] describes why. */
    data class TransportFailed(val message: String) : ControlPlaneOutcome
}
