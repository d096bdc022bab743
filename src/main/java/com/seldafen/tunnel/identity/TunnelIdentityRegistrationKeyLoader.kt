package com.seldafen.tunnel.identity

/** The registration's key lookup: loads through [store]. */
internal fun TunnelIdentity.registrationKeyLoader(store: MachineKeyStore): suspend () -> MachineKey? =
    store::load
