package com.seldafen.app.account.ip

import androidx.compose.runtime.DisposableEffectResult

/** Goes back when the screen leaves composition. */
internal class BackOnDispose(private val vm: IpViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs on every disposal, whatever caused the screen to leave.
        vm.back()
    }
}
