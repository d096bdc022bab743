/*
 * Calls onRenewPremium only when the view read at tap time offers RENEW_PREMIUM.
 */
package com.seldafen.app.account.ip

internal suspend fun renewPremiumTap(vm: IpViewModel, onRenewPremium: () -> Unit) {
    val v = vm.atTap()
    if (v?.has(IpAction.RENEW_PREMIUM) == true) onRenewPremium()
}
