package com.seldafen.app

import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.find
import com.seldafen.app.ComposeTestSupport.texts
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.HopSetting
import com.seldafen.tunnel.service.TunnelRuntime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Settings (jobs.md 26): with the tunnel up, the pending-change banner's Reconnect brings the new
 * settings to the running tunnel before it says they are applied.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsReconnectTest : OnStandIns() {
    @Test
    fun reconnectBringsTheNewSettingsToTheRunningTunnelBeforeItSaysApplied() {
        val activity = AppHost.launch()
        val screen = activity.window.decorView
        AppHost.click(activity, "Connect")
        AppHost.acceptDataUse(activity)
        AppHost.answerVpnConsent(activity)
        AppHost.settleUntil("connected") { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED }
        assertEquals(HopSetting.AUTOMATIC, TunnelRuntime.startedSettings.value?.hopSetting)

        AppHost.click(activity, "tab.settings")
        AppHost.click(activity, activity.getString(R.string.settings_routing_single))
        AppHost.click(activity, activity.getString(R.string.settings_reconnect_button))
        val applied = activity.getString(R.string.settings_reconnect_snackbar_message)
        AppHost.settleUntil("'$applied'") { applied in texts(composeRoot(screen)) }
        // Said once the running tunnel has the new setting, and the banner has gone.
        assertEquals(HopSetting.SINGLE, TunnelRuntime.startedSettings.value?.hopSetting)
        assertEquals(null, find(composeRoot(screen), activity.getString(R.string.settings_reconnect_button)))
    }
}
