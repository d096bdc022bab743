/*
 * Opens the manage URL only when the view read at tap time offers MANAGE and has a URL.
 */
package com.seldafen.app.account.ip

internal suspend fun manageTap(vm: IpViewModel, onOpenManage: (String) -> Unit) {
    val v = vm.atTap()
    if (v?.has(IpAction.MANAGE) == true) v.manageUrl?.let(onOpenManage)
}
