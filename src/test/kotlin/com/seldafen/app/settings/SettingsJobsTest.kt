/*
 * Checks the Settings tab's jobs end to end: each test launches MainActivity, taps tagged
 * controls, then reads what was persisted through TunnelSettingsGateway or what Android now
 * reports (the boot receiver, the app locale). The settings store outlives a test in this process,
 * so the @Before step writes default TunnelSettings before every test. Stored values are asserted
 * where they exist, and the rendered text is checked for error copy and banners. The split-tunnel
 * test first installs its own packages on Robolectric's package manager so the picker has apps to
 * list.
 */
package com.seldafen.app.settings

import android.Manifest
import android.app.LocaleManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.MainActivity
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.core.wire.DNSChoice
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.core.wire.SplitTunnelMode
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.net.BootReceiver
import com.seldafen.tunnel.service.TunnelSettingsGateway
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Settings tab's jobs (language, each setting, split tunneling), from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : OnStandIns() {
    /**
     * An untyped Application is enough: the gateway, the boot receiver and the system services
     * here take it as a Context.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Each test starts from the default settings: the process keeps the settings store between tests. */
    @Before
    fun defaults() = runBlocking { TunnelSettingsGateway.write(app, TunnelSettings()) }

    /**
     * Blocks the test thread on the gateway's suspend read, so asserts see the settings as stored,
     * not as shown.
     */
    private fun stored(): TunnelSettings = runBlocking { TunnelSettingsGateway.current(app) }

    private fun openSettings(): MainActivity = AppHost.launch().also { AppHost.click(it, "tab.settings") }

    @Test
    fun eachSettingIsStoredAndBootTurnsTheReceiverOn() {
        val activity = openSettings()
        AppHost.click(activity, "settings.killSwitch")
        AppHost.click(activity, "settings.dns")
        // Picking the custom option is what opens the input for servers.
        AppHost.click(activity, activity.getString(R.string.settings_dns_custom))
        // A server on the local network is refused with its own copy; the other one is kept.
        AppHost.type(activity, "settings.dns.customInput", "10.0.0.1, 192.0.2.53")
        AppHost.settle()
        assertTrue(activity.getString(R.string.reason_ne_dns_server_local_headline) in AppHost.screen(activity))
        AppHost.click(activity, "settings.back")
        // Each tag is tapped once from the defaults; the asserts that follow give the stored
        // outcome of the whole sequence, such as local network off and on-demand set to
        // UNTRUSTED_WIFI.
        listOf("settings.lan", "settings.hops.single", "settings.autoConnect", "settings.connectOnBoot", "settings.capture")
            .forEach { AppHost.click(activity, it) }
        val settings = stored()
        assertTrue(settings.killSwitch)
        assertEquals(DNSChoice.CUSTOM, settings.dns)
        assertEquals(listOf("192.0.2.53"), settings.customDNS)
        assertFalse(settings.allowLocalNetwork)
        assertEquals(HopSetting.SINGLE, settings.hopSetting)
        assertEquals(OnDemandSetting.UNTRUSTED_WIFI, settings.onDemand)
        assertTrue(settings.captureSession)
        // Beyond the stored flags, the boot receiver component must report itself enabled.
        assertTrue(BootReceiver.isEnabled(app))
    }

    @Test
    fun aChangeAfterDisconnectingAppliesWithoutABanner() {
        // Connects and disconnects first, so the setting changes in the not-connected state.
        val activity = AppHost.launch()
        AppHost.click(activity, activity.getString(R.string.shell_connect_button))
        // Data use and VPN consent are both answered before the tunnel can reach the protected
        // state.
        AppHost.acceptDataUse(activity)
        AppHost.answerVpnConsent(activity)
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        AppHost.click(activity, activity.getString(R.string.shell_disconnect_button))
        AppHost.await(activity, activity.getString(R.string.connect_state_not_connected))
        AppHost.click(activity, "tab.settings")
        // A change that waits for a reconnect while connected.
        AppHost.click(activity, "settings.lan")
        // The tap is stored at once: allowLocalNetwork already reads false.
        assertFalse(stored().allowLocalNetwork)
        val shown = AppHost.screen(activity)
        // The reconnect-cost banner must be absent; the screen dump serves as the failure message.
        assertFalse(shown.toString(), activity.getString(R.string.settings_pending_reconnect_cost) in shown)
    }

    @Test
    fun pickingALanguageSetsTheAppsLocale() {
        val activity = openSettings()
        AppHost.click(activity, "settings.language")
        // The language options are found in the last window the window manager holds rather than
        // in the activity's decor view.
        ComposeTestSupport.click(WindowManagerGlobal.getInstance().windowViews.last(), "settings.language.option.de")
        AppHost.settle()
        // Read back from LocaleManager as language tags, a single picked language gives exactly
        // "de".
        assertEquals("de", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }

    @Test
    fun splitTunnelPicksAnAppAndKeepsTheSearch() {
        // Two packages that request and hold INTERNET are installed before launch, so the
        // split-tunnel list has both to show.
        listOf("com.example.maps" to "Maps Example", "com.example.notes" to "Notes Example").forEach { (pkg, label) ->
            shadowOf(app.packageManager).installPackage(
                PackageInfo().apply {
                    packageName = pkg
                    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
                    requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                    requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
                },
            )
        }
        val activity = openSettings()
        AppHost.click(activity, "settings.splitTunnel")
        AppHost.click(activity, "splitTunnel.mode.exclude")
        // Waiting for the label that the search will hide shows that the list loaded before
        // filtering.
        AppHost.await(activity, "Notes Example")
        AppHost.type(activity, "splitTunnel.search", "maps")
        AppHost.settle()
        // The row's tag is built from the package name.
        AppHost.click(activity, "splitTunnel.app.com.example.maps")
        val settings = stored()
        // Exactly one excluded package, with the effective mode EXCLUDE.
        assertEquals(SplitTunnelMode.EXCLUDE, settings.effectiveSplitTunnelMode)
        assertEquals(listOf("com.example.maps"), settings.excludedApps)

        // Leaving and reopening the screen checks that the search survives: only Maps is listed,
        // and the field still holds the query.
        AppHost.click(activity, "settings.back")
        AppHost.click(activity, "settings.splitTunnel")
        val shown = AppHost.await(activity, "Maps Example")
        assertFalse(shown.toString(), "Notes Example" in shown)
        // The search field is found in the unmerged semantics tree by its tag, and its
        // EditableText is read directly.
        val search = ComposeTestSupport.nodes(ComposeTestSupport.composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == "splitTunnel.search" }
        assertEquals("maps", search.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
}
