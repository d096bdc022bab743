package com.seldafen.tunnel

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import com.seldafen.app.AppHost
import com.seldafen.app.OnStandIns
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.stubs.jni.ShadowFvpn
import com.seldafen.stubs.server.ControlPlaneStub
import com.seldafen.tunnel.service.FvpnVpnService
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The VPN service as the system starts it: an always-on start, and a restart before the data-use
 * disclosure was accepted. The tests share the app's process; the one before acceptance comes first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class VpnServiceJobsTest : OnStandIns() {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tunnelDown() = AppHost.tunnelDown()

    private fun await(what: String, done: () -> Boolean) = AppHost.idleUntil(what) { done().takeIf { it } }

    private fun ongoingText() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .singleOrNull { it.flags and Notification.FLAG_ONGOING_EVENT != 0 }?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun restartBeforeTheDataUseIsAcceptedAsksForItAndStops() {
        val service = Robolectric.buildService(FvpnVpnService::class.java).create().get()
        // The system restarts a sticky service with no intent.
        service.onStartCommand(null, 0, 1)
        await("the service stops itself") { shadowOf(service).isStoppedBySelf }
        assertTrue(titles().toString(), app.getString(R.string.notice_data_use_required_title) in titles())
        assertEquals(TunnelHostStatus.DISCONNECTED, TunnelRuntime.status.value)
    }

    @Test
    fun systemAlwaysOnStartBringsTheTunnelUp() {
        // The user accepted the disclosure (the app then registers this device with the servers)
        // and gave the VPN consent.
        runBlocking { OnboardingStore.forApp(app).setDataUseAccepted() }
        ShadowVpnService.setPrepareResult(null)
        val stub = ControlPlaneStub.shared()
        await("the device is registered") { synchronized(stub.state) { stub.state.devices.isNotEmpty() } }
        // Always-on: the system binds the VPN service with its own action, not the app's.
        val intent = Intent(VpnService.SERVICE_INTERFACE).setComponent(ComponentName(app, FvpnVpnService::class.java))
        val service = Robolectric.buildService(FvpnVpnService::class.java, intent).create().startCommand(0, 1).get()
        await("the tunnel is up") { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED }
        assertEquals(1, ShadowFvpn.tunnels.size)
        assertTrue(synchronized(stub.state) { stub.state.sessions.isNotEmpty() })
        // The ongoing notice says so.
        val connected = app.getString(R.string.tunnel_status_connected)
        await("the ongoing notice reads '$connected'") { ongoingText() == connected }
        service.onStartCommand(Intent(app, FvpnVpnService::class.java).setAction("com.seldafen.tunnel.action.DISCONNECT"), 0, 2)
        await("the tunnel is down") { ShadowFvpn.tunnels.isEmpty() }
    }
}
