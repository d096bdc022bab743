/*
 * Checks location switching two ways. Through the UI, connecting and then picking Amsterdam on the
 * locations tab must move the running tunnel to nl-ams, keep it connected, and store nl-ams as the
 * last location. Directly, SwitchCall.pick must build a new Switch when the engine's reply holds a
 * null switch.
 */
package com.seldafen.app

import com.seldafen.app.locations.LocationSwitch.Switch
import com.seldafen.app.locations.SwitchCall
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Locations (jobs.md 6): a location picked while the tunnel is up moves the running tunnel there. */
@RunWith(RobolectricTestRunner::class)
class LocationSwitchTest : OnStandIns() {
    @Test
    fun aLocationPickedWhileConnectedMovesTheTunnelThere() {
        val activity = AppHost.launch()
        AppHost.click(activity, "Connect")
        AppHost.acceptDataUse(activity)
        AppHost.answerVpnConsent(activity)
        AppHost.settleUntil("connected") { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED }
        // The first connect installs de-fra, so the later wait for nl-ams shows a real move.
        assertEquals("de-fra", TunnelRuntime.health.value.installed)

        AppHost.click(activity, "tab.locations")
        AppHost.click(activity, "Amsterdam")
        AppHost.settleUntil("the tunnel at Amsterdam") { TunnelRuntime.health.value.installed == "nl-ams" }
        assertEquals(TunnelHostStatus.CONNECTED, TunnelRuntime.status.value)
        assertEquals("nl-ams", runBlocking { TunnelStore(sharedTunnelDataStore(activity)).lastLocation() })
    }

    @Test
    fun anEngineThatHoldsNoSwitchGetsANewOneFromThePick() {
        val from = SelectedLocation("de-fra", "Frankfurt")
        val to = SelectedLocation("nl-ams", "Amsterdam")
        // With a null current switch and an engine reply of {"switch":null}, the result is exactly
        // Switch(from, to, 12), with the 12 passed through.
        assertEquals(Switch(from, to, 12), SwitchCall.pick(null, from, to, 12) { """{"switch":null}""" })
    }
}
