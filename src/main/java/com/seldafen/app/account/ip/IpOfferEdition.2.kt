package com.seldafen.app.account.ip

import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.EntitlementStore

/** Creates the direct edition of [IpOffer]. */
object IpOfferEdition {
    /**
     * Each call builds a new DirectIpOffer, so no instance is cached or shared.
     */
    fun create(client: ControlPlaneClient, entitlement: EntitlementStore): IpOffer = DirectIpOffer(client, entitlement)
}
