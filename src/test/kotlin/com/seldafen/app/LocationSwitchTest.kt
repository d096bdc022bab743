package com.seldafen.app

import com.seldafen.app.ComposeTestSupport.click
import com.seldafen.app.ComposeTestSupport.clickable
import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Locations (jobs.md 6): a location picked while the tunnel is up moves the running tunnel there. */
@RunWith(RobolectricTestRunner::class)
// A phone screen tall enough that the lists show the rows the user taps.
@Config(qualifiers = "w411dp-h914dp")
class LocationSwitchTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }

    @Test
    fun aLocationPickedWhileConnectedMovesTheTunnelThere() {
        AppHost.pauseFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun tap(name: String) {
            AppHost.settleUntil("'$name' on the screen") { clickable(composeRoot(activity.window.decorView), name) != null }
            click(activity.window.decorView, name)
        }
        tap("Connect")
        tap("Agree and continue")
        AppHost.answerVpnConsent(activity)
        AppHost.settleUntil("connected") { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED }
        assertEquals("de-fra", TunnelRuntime.health.value.installed)

        tap("tab.locations")
        tap("Amsterdam")
        AppHost.settleUntil("the tunnel at Amsterdam") { TunnelRuntime.health.value.installed == "nl-ams" }
        assertEquals(TunnelHostStatus.CONNECTED, TunnelRuntime.status.value)
        assertEquals("nl-ams", runBlocking { TunnelStore(sharedTunnelDataStore(activity)).lastLocation() })
    }
}
