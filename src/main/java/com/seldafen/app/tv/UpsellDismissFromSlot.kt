/*
 * Adapts the upsell center's dismiss into a callback; each invocation dismisses.
 */
package com.seldafen.app.tv

import com.seldafen.app.paywall.UpsellCenter

private class UpsellDismissFromSlot(private val center: UpsellCenter) : () -> Unit {
    override fun invoke() = center.dismiss()
}
