package com.seldafen.tunnel.session

// The host lifecycle as seen by the engine.
internal interface LifecycleOs {
    /**
     * Being a val does not make it constant; an implementation's getter may change between reads.
     */
    val destroyed: Boolean
}
