/*
 * Looks up the IP pool this device keeps, and its city. The cached catalog's pools are turned into
 * a JSON array of id, city, country and state. That array goes to IpDoor.keepPool together with
 * IpStore.pool(), and the id it returns is paired with the matching pool's city.
 */
package com.seldafen.app.account.ip

import android.content.Context

import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.ip.IpDoor
import com.seldafen.tunnel.ip.IpStore

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object IpPools {
    /** The IP pool kept for this device, with its city; null when none is kept. */
    suspend fun current(context: Context): IpPoolRow? {
        val pools = TunnelCatalog.cached(context)?.ipPools.orEmpty()
        val wire = JsonArray(
            pools.map { p -> buildJsonObject {
                put("id", p.id); put("city", p.city); put("country", p.country); put("state", p.state)
            } }
        )
        // A null id from keepPool means no pool is kept, so no row is returned.
        val id = IpDoor.keepPool(wire, IpStore.pool()) ?: return null
        // The city is empty when the id matches no cached pool.
        return IpPoolRow(id, pools.firstOrNull { it.id == id }?.city.orEmpty())
    }
}
