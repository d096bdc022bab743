package com.seldafen.app.account.ip

import androidx.compose.runtime.Composable

/**
 * The static-IP offer/renew seam.
 */
interface IpOffer {
    /**
     * The result is nullable, so callers must handle null.
     */
    suspend fun addons(): String?
    @Composable fun Offer(onChanged: () -> Unit, onLeaving: suspend () -> Boolean)
    @Composable fun Renew(onChanged: () -> Unit, onLeaving: suspend () -> Boolean)
}
