package com.seldafen.app

import com.seldafen.app.locations.CatalogRefreshPolicy
import com.seldafen.tunnel.identity.TunnelCatalog

import kotlinx.coroutines.CoroutineScope

/**
 * Foreground (`onStart`) catalog refresh: once data use has been accepted
 * and [CatalogRefreshPolicy] says a refresh is due, refreshes the
 * [TunnelCatalog] and records the time (in seconds) of the last success.
 */
internal class CatalogRefreshAction(private val graph: AppGraph) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!graph.dataUseAccepted.value) {
            return
        }
        // The policy and the stored timestamp both use whole seconds, e.g. 12345 ms becomes 12.
        if (!CatalogRefreshPolicy.shouldRefreshOnResume(graph.catalogLastSuccess, System.currentTimeMillis() / 1000)) {
            return
        }
        val refreshed = TunnelCatalog.refresh(graph.appContext)
        // A null result counts as failure; the last success time stays unchanged, so the policy
        // still sees the older success.
        if (refreshed != null) {
            graph.catalogLastSuccess = System.currentTimeMillis() / 1000
        }
    }
}
