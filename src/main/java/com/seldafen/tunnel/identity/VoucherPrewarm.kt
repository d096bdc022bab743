package com.seldafen.tunnel.identity

import android.content.Context
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore

/**
 * Connect-tap prewarm entrypoint: mints a voucher ahead of the connect
 * path when the wallet needs one.
 */
public object VoucherPrewarm {

    /**
     * Warm the voucher wallet before the foreground service connects.
     * FREE tier is used if no entitlement row is stored yet.
     */
    public suspend fun run(context: Context) {
        // Both objects take the application context, so nothing here holds on to a short-lived
        // caller context.
        val identity = TunnelIdentity.of(context.applicationContext)
        val store = TunnelStore(sharedTunnelDataStore(context.applicationContext))
        // The tier is resolved once, before prewarmOnce, so the mint lambda uses this value.
        val mintTier = store.entitlement()?.mintTier ?: Tier.FREE
        prewarmOnce(
            nowEpochSeconds = System.currentTimeMillis() / 1000,
            lastConnectAttemptAt = identity.lastConnectAttemptAt,
            needsMint = { now -> identity.vouchers.needsMint(null, now) },
            mint = { identity.mint(mintTier) },
        )
    }
}
