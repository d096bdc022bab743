package com.seldafen.tunnel.identity

import android.content.Context
import com.seldafen.tunnel.ip.IpStore

/**
 * Clears account-bound on-device state when an account ends.
 */
object AccountWipe {

    /**
     * Installs the IP store for the application context and deletes its key.
     */
    suspend fun ip(context: Context) {
        // Only the application context is passed on, so the store never keeps a reference to the
        // caller's context.
        val applicationContext = context.applicationContext
        IpStore.install(applicationContext)
        IpStore.deleteKey()
    }

    /**
     * Discards every voucher held in the application's voucher store, one by one.
     */
    suspend fun vouchers(context: Context) {
        val vouchers = TunnelIdentity.of(context.applicationContext).vouchers
        // A throwing discard ends the loop and leaves the remaining vouchers in place.
        for ((voucher, _) in vouchers.all()) {
            vouchers.discard(voucher)
        }
    }
}
