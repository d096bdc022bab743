/*
 * Adapts the upsell center's dismiss call into a no-argument callback.
 */
package com.seldafen.app.tv

import com.seldafen.app.paywall.UpsellCenter

private class UpsellDismissFromHost(private val center: UpsellCenter) : () -> Unit {
    override fun invoke() = center.dismiss()
}
