/*
 * Runs the TV layout's own flows from MainActivity launched with tv = true, against
 * ControlPlaneStub's shared state. Each test acts through the screen, then checks either the shown
 * text or the server's state, which is read while holding a lock on that state. Sign-in goes
 * through TvPairing, which claims the shown code on the server side. The account persists across
 * tests in the process, so the paywall test signs out at its end and the delete test pairs a TV of
 * its own.
 */
package com.seldafen.app.tv

import com.seldafen.app.AppHost
import com.seldafen.app.FvpnApplication
import com.seldafen.app.MainActivity
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The TV rail's own paths (connect, detail, locations, report, paywall, delete), from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TvJobsTest : OnStandIns() {
    /**
     * A getter, so each use reads the shared server as it is at that moment.
     */
    private val stub get() = ControlPlaneStub.shared()

    @Test
    fun ringConnectsAndTheDetailShowsTheLiveConnection() {
        val activity = AppHost.launch(tv = true)
        AppHost.click(activity, "connect.ring")
        AppHost.acceptDataUse(activity)
        // Data use and VPN consent are answered before the tunnel can reach the protected state.
        AppHost.answerVpnConsent(activity)
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        AppHost.click(activity, "tv.connect.line")
        val detail = AppHost.await(activity, activity.getString(R.string.tv_connect_healthy_title))
        // The detail shows the healthy title and not the idle subtitle, so it reflects the live
        // tunnel.
        assertFalse(detail.toString(), activity.getString(R.string.tv_connect_idle_subtitle) in detail)
        AppHost.tunnelDown()
    }

    @Test
    fun locationsPickSelectsTheLocation() {
        val activity = AppHost.launch(tv = true)
        AppHost.click(activity, "tv.tab.locations")
        AppHost.click(activity, "Amsterdam")
        AppHost.click(activity, "tv.tab.connect")
        // The pick is read from the app graph's snapshot, where Amsterdam's id is "nl-ams".
        assertEquals("nl-ams", (activity.application as FvpnApplication).graph.snapshot.value.selectedLocation?.id)
        assertTrue(AppHost.screen(activity).toString(), "Amsterdam" in AppHost.screen(activity))
    }

    @Test
    fun reportReachesTheServerAndShowsItsCodeOnceSent() {
        val activity = AppHost.launch(tv = true)
        AppHost.click(activity, "tv.connect.line")
        AppHost.click(activity, "tv.connect.detail.reportProblem")
        // Formatted with an empty code, the support-code string gives the text that precedes the
        // code; any screen line starting with it holds a code.
        val codeLine = activity.getString(R.string.tv_diag_support_code, "")
        // No code is shown before the report is sent.
        assertFalse(AppHost.screen(activity).any { it.startsWith(codeLine) })
        AppHost.click(activity, "tv.diag.send")
        AppHost.acceptDataUse(activity)
        val shown = AppHost.await(activity, activity.getString(R.string.tv_diag_sent_headline))
        // Removing that prefix leaves the code the server issued.
        val code = shown.first { it.startsWith(codeLine) }.removePrefix(codeLine)
        // The server's ticket for this code holds exactly one report; getValue throws if the
        // server has no such ticket.
        assertEquals(1, synchronized(stub.state) { stub.state.supportTickets.getValue(code).reports })
    }

    @Test
    fun paywallCheckoutAsksForAnAccountThenShowsItsLinkForAnotherDevice() {
        val activity = AppHost.launch(tv = true)
        AppHost.click(activity, "tv.tab.account")
        AppHost.click(activity, "tv.account.upgrade")
        AppHost.click(activity, "paywall.web.cta")
        // Signed out, the checkout asks for an account first.
        AppHost.await(activity, activity.getString(R.string.paywall_web_need_account))
        AppHost.click(activity, "tv.paywall.alreadySubscribed")
        AppHost.acceptDataUse(activity)
        // The sign-in replaced the paywall: once paired, the TV is back on the account tab.
        TvPairing.claim(activity)
        AppHost.click(activity, "tv.account.upgrade")
        AppHost.click(activity, "paywall.web.cta")
        // A TV has no browser for the checkout: it shows the link for another device.
        val shown = AppHost.await(activity, activity.getString(R.string.paywall_web_other_device_title))
        assertTrue(shown.toString(), shown.any { it.startsWith("https://") })
        assertNull(shadowOf(activity).nextStartedActivity)
        // Signs out: the delete test pairs a TV of its own in this process.
        AppHost.click(activity, "Not now")
        AppHost.click(activity, "tv.account.signOut")
        AppHost.await(activity, "tv.account.pair")
    }

    @Test
    fun deleteOnAPairedTvRemovesTheAccount() {
        val activity = AppHost.launch(tv = true)
        // The account number it returns is what the delete flow asks to be typed, once on each of
        // its two screens.
        val number = TvPairing.pairAndClaim(activity)
        AppHost.click(activity, "tv.account.delete")
        AppHost.type(activity, "tv.account.delete.input", number)
        AppHost.click(activity, "tv.account.delete.continue")
        AppHost.type(activity, "tv.account.delete.confirm.input", number)
        AppHost.click(activity, "tv.account.delete.confirm")
        AppHost.await(activity, activity.getString(R.string.tv_delete_done_message))
        // After deletion, the server no longer holds an account under that number.
        assertNull(synchronized(stub.state) { stub.state.account(number) })
    }
}
