package com.seldafen.tunnel.identity

/**
 * One pending ask to the observer: the blinded point handed out, a callback
 * that [settle]s it with the observer's answer, and one that [abandon]s it
 * when no answer is coming back.
 */
class ObsAsk(
    val blindedHex: String?,
    val ccLabel: Boolean,
    val settle: (ObsAnswer) -> Unit,
    val abandon: () -> Unit,
)
