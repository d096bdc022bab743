package com.seldafen.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.app.tile.FvpnTileService
import com.seldafen.app.widget.FvpnWidgetProvider
import com.seldafen.app.widget.WidgetActionReceiver
import com.seldafen.app.widget.isSettledSnapshot
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.tunnel.net.BootReceiver
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The entry points Android starts (the widget's toggle, the quick-settings tile, the boot
 * broadcast) each reach TunnelRuntime.connect: the service is started with the CONNECT action.
 */
@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The user has given VPN consent and accepted the data-use disclosure.
        ShadowVpnService.setPrepareResult(null)
        runBlocking { OnboardingStore.forApp(app).setDataUseAccepted() }
    }

    @Test
    fun widgetToggleConnectsToTheSelectedLocation() {
        select(FRANKFURT)
        app.sendBroadcast(Intent(app, WidgetActionReceiver::class.java).setAction(WidgetActionReceiver.ACTION_TOGGLE))
        assertConnectTo(FRANKFURT.id)
    }

    @Test
    fun tileClickConnectsToTheSelectedLocation() {
        select(FRANKFURT)
        val tile = Robolectric.buildService(FvpnTileService::class.java).create().get()
        tile.onClick()
        assertConnectTo(FRANKFURT.id)
    }

    @Test
    fun bootConnectsToTheLastLocationOnceTheSettingIsOn() {
        runBlocking { TunnelStore(sharedTunnelDataStore(app)).setLastLocation(FRANKFURT.id) }
        // The connect-on-boot setting (SettingsViewModel.setConnectOnBoot) turns the receiver on.
        BootReceiver.setEnabled(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertConnectTo(FRANKFURT.id)
    }

    @Test
    fun widgetCardShowsTheSelectionAndItsChipOpensLocations() {
        select(FRANKFURT)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The app's widget observer pushes from a background thread as onUpdate pushes from this one; the
        // stand-in manager applies each push to one shared view unless it builds a new one each time.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val card = widgets.getViewFor(widgets.createWidget(FvpnWidgetProvider::class.java, R.layout.widget_fvpn))
        assertEquals(FRANKFURT.displayName, card.findViewById<TextView>(R.id.widget_location)!!.text.toString())
        assertEquals(app.getString(R.string.widget_action_connect), card.findViewById<TextView>(R.id.widget_toggle_button)!!.text.toString())
        card.findViewById<View>(R.id.widget_location)!!.performClick()
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        AppHost.await(activity, app.getString(R.string.locations_search_placeholder))
    }

    /** Picks [location] as the user does, and waits until the app's snapshot shows it. */
    private fun select(location: SelectedLocation) {
        val graph = (app as FvpnApplication).graph
        graph.router.perform(Action.SelectLocation(location))
        await("the snapshot shows ${location.id}") {
            graph.snapshot.value.let { it.selectedLocation == location && isSettledSnapshot(it) }
        }
    }

    private fun await(what: String, done: () -> Boolean) = AppHost.idleUntil(what) { done().takeIf { it } }

    /** Waits for the service start that TunnelRuntime.connect makes and checks its intent. */
    private fun assertConnectTo(locationId: String) {
        var next: Intent? = null
        await("a service start") {
            next = shadowOf(app).nextStartedService
            next != null
        }
        val started = next!!
        assertEquals(FvpnVpnService::class.java.name, started.component?.className)
        assertEquals("com.seldafen.tunnel.action.CONNECT", started.action)
        assertEquals(locationId, started.getStringExtra("com.seldafen.tunnel.extra.LOCATION"))
    }

    companion object {
        private val FRANKFURT = SelectedLocation("de-fra", "Frankfurt")

        /** Robolectric has no Android Keystore; the app's identity needs one from its start. */
        @BeforeClass @JvmStatic
        fun keystore() = KeystoreStandIn.install()
    }
}
