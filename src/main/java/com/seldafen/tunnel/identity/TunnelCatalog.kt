package com.seldafen.tunnel.identity

import android.content.Context
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.net.NetPath
import com.seldafen.tunnel.net.NetworkObserver
import kotlinx.serialization.json.JsonObject

/**
 * The service-side catalog views, backed by the identity's verified catalog store.
 *
 * Both read the store's verified catalog and hand it to [Registry.catalogRows] to build the
 * display rows.
 */
object TunnelCatalog {
    /** Default catalog origin. */
    const val BASE_URL: String = "https://catalog.example"

    /**
     * The cached catalog, parsed with its grey state set by the placement country and the
     * route-hint switch, or null.
     */
    suspend fun cached(context: Context): LocationCatalog? {
        val id = TunnelIdentity.of(context)
        return parseGreyed(id, id.catalog.cachedCatalog())
    }

    /** The cached verified catalog alone, without parsing it into a [LocationCatalog]. */
    internal suspend fun cachedVerified(context: Context): VerifiedCatalog? {
        return TunnelIdentity.of(context).catalog.cachedCatalog()
    }

    /**
     * Refreshes the catalog through the store. A fresh catalog is relayed to the engine together
     * with the device's country code, then parsed like [cached].
     */
    suspend fun refresh(context: Context): LocationCatalog? {
        val id = TunnelIdentity.of(context)
        val fresh = id.catalog.refreshCatalog()
        if (fresh != null) {
            // The catalog goes to the engine before it is parsed, and only when the refresh
            // returned one. With no engine the hand-off is skipped, but the rows are still built.
            id.net?.catalogAdopted(fresh.document, fresh.signature, countryCode(context))
        }
        // A failed refresh returns null here rather than falling back to the cached catalog.
        return parseGreyed(id, fresh)
    }

    /** Parse through the engine, grey state per the placement country and the hint switch. */
    private suspend fun parseGreyed(id: TunnelIdentity, verified: VerifiedCatalog?): LocationCatalog? {
        if (verified == null) return null
        val cc = id.placementCC()
        // The stored switch records "off", so hints stay on unless it has been turned off.
        val hints = !id.routeHintsOff()
        return parse(verified) { Registry.catalogRows(it.document, it.signature, cc, hints) }
    }

    /** Starts the network observer on the application context. */
    fun startNetworkObserver(context: Context) {
        NetworkObserver.start(context.applicationContext)
    }

    /** Publish app foreground/background to the engine and to the OS path probe. */
    fun setEngineForeground(context: Context, on: Boolean) {
        TunnelIdentity.of(context).net?.observe(EngineObservation.Foreground(on))
        // This runs even when no engine is present.
        NetPath.onForeground(on)
    }

    /**
     * The default row builder passes no country or hint switch, so these rows carry no grey state.
     */
    internal fun parse(
        verified: VerifiedCatalog?,
        rows: (VerifiedCatalog) -> JsonObject? = { Registry.catalogRows(it.document, it.signature) },
    ): LocationCatalog? = verified?.let(rows)?.let { catalogFromRows(it) }
}
