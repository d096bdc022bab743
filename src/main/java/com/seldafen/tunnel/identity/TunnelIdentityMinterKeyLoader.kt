package com.seldafen.tunnel.identity

/** The minter's key lookup: loads through [store]. */
internal fun TunnelIdentity.minterKeyLoader(store: MachineKeyStore): suspend () -> MachineKey? =
    store::load
