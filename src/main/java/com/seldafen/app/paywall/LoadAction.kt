/*
 * Wraps the view model's load call as a no-argument function object.
 */
package com.seldafen.app.paywall

/**
 * Function reference to [PaywallViewModel.load].
 */
internal class LoadAction(private val receiver: PaywallViewModel) : () -> Unit {
    override fun invoke(): Unit = receiver.load()
}
