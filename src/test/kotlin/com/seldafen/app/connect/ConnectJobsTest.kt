package com.seldafen.app.connect

import android.app.Activity
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.update.UpdateNotice
import com.seldafen.stubs.jni.ShadowFvpn
import com.seldafen.stubs.server.ControlPlaneStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The connect screen's jobs, from MainActivity against the stand-ins. The tests share the app's
 * process, as launches of one install do: the data-use disclosure, asked once, comes first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ConnectJobsTest : OnStandIns() {
    private val stub get() = ControlPlaneStub.shared()

    @After
    fun tunnelDown() = AppHost.tunnelDown()

    /** Connect as the user does, with the connect button. */
    private fun connect(activity: Activity) = AppHost.turnOn(activity, activity.getString(R.string.shell_connect_button))

    /** Points the app at a port where nothing listens, as when the servers can't be reached, for [block]. */
    private fun <T> serverDown(block: () -> T): T {
        System.setProperty(ControlPlaneStub.SETTING, "http://127.0.0.1:1")
        try {
            return block()
        } finally {
            ControlPlaneStub.shared()
        }
    }

    /** Clicks the menu item tagged [tag] in the open drop-down (its own window). */
    private fun clickMenuItem(tag: String) {
        val item = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }
            .flatMap { ComposeTestSupport.nodes(ComposeTestSupport.composeRoot(it).semanticsOwner.unmergedRootSemanticsNode) }
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsActions.OnClick) != null }
        item.config[SemanticsActions.OnClick].action!!.invoke()
        AppHost.settle()
    }

    private fun liveSessions() = synchronized(stub.state) { stub.state.sessions.keys.toList() }

    @Test
    fun acceptDataUseBeforeTheFirstConnect() {
        val activity = AppHost.launch()
        val title = activity.getString(R.string.onboarding_data_use_title)
        AppHost.click(activity, activity.getString(R.string.shell_connect_button))
        AppHost.await(activity, title)
        // Back declines: nothing connects and no consent is asked.
        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.settle()
        assertFalse(AppHost.screen(activity).contains(title))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertTrue(AppHost.screen(activity).contains(activity.getString(R.string.connect_state_not_connected)))

        AppHost.click(activity, activity.getString(R.string.shell_connect_button))
        AppHost.await(activity, title)
        AppHost.click(activity, activity.getString(R.string.onboarding_data_use_accept))
        // Accepted: the VPN consent comes next, and the acceptance is kept.
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() != null)
        assertTrue(runBlocking { OnboardingStore.forApp(activity).dataUseAccepted.first() })
    }

    @Test
    fun connectBringsTheTunnelUpAndDisconnectTakesItDown() {
        val activity = AppHost.launch()
        connect(activity)
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        assertEquals(1, ShadowFvpn.tunnels.size)
        val first = liveSessions()

        AppHost.click(activity, activity.getString(R.string.shell_disconnect_button))
        AppHost.await(activity, activity.getString(R.string.connect_state_not_connected))
        assertTrue(ShadowFvpn.tunnels.isEmpty())

        connect(activity)
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        assertEquals(1, ShadowFvpn.tunnels.size)
        assertNotEquals(first, liveSessions())
    }

    @Test
    fun failedConnectOffersTryAgainAndRestart() {
        val activity = AppHost.launch()
        val unreachable = activity.getString(R.string.reason_cp_unreachable_headline)
        // A device in use (registered with the servers) that finds them unreachable.
        connect(activity)
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        AppHost.click(activity, activity.getString(R.string.shell_disconnect_button))
        AppHost.await(activity, activity.getString(R.string.connect_state_not_connected))
        serverDown {
            connect(activity)
            AppHost.await(activity, unreachable)
        }
        AppHost.click(activity, activity.getString(R.string.connect_action_try_again))
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        assertFalse(AppHost.screen(activity).contains(unreachable))

        // Restart from the more menu: the tunnel goes down and comes up on a new session.
        val before = liveSessions()
        AppHost.click(activity, "connect.more")
        clickMenuItem("connect.more.restart")
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        assertNotEquals(before, liveSessions())
    }

    @Test
    fun connectedStatusShowsTheStateTheLocationAndTheApparentAddress() {
        val activity = AppHost.launch()
        connect(activity)
        val texts = AppHost.await(activity, "127.0.0.1")
        assertEquals(activity.getString(R.string.connect_state_protected), texts[0])
        assertEquals(activity.getString(R.string.locations_smart_title), texts[1])
        val ip = activity.getString(R.string.connect_readout_apparent_ip)
        assertEquals("127.0.0.1", texts[texts.indexOf(ip) + 1])
    }

    @Test
    fun updateNoticeShowsTheLatestBuildTheServerNames() {
        synchronized(stub.state) { stub.state.apkLatest = "9.1.0" }
        try {
            // The next catalog refresh (the Locations tab) brings the signed policy; the next launch shows it.
            AppHost.click(AppHost.launch(), "tab.locations")
            val phone = AppHost.launch()
            AppHost.await(phone, phone.getString(R.string.update_available_body, "9.1.0"))
            val tv = AppHost.launch(tv = true)
            AppHost.click(tv, tv.getString(R.string.tv_connect_details))
            AppHost.await(tv, tv.getString(R.string.update_available_body, "9.1.0"))
            // Once the installed build is that version, no badge is due.
            shadowOf(tv.packageManager).getInternalMutablePackageInfo(tv.packageName).versionName = "9.1.0"
            assertNull(runBlocking { UpdateNotice.pending(tv) })
        } finally {
            synchronized(stub.state) { stub.state.apkLatest = null }
        }
    }
}
