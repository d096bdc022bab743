package com.seldafen.app.diag

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Health tab's jobs (connection health, report a problem), from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HealthJobsTest : OnStandIns() {
    /**
     * Lets the next test start disconnected.
     */
    @After
    fun tunnelDown() = AppHost.tunnelDown()

    /** The value shown beside [label]. */
    private fun valueOf(texts: List<String>, label: String) = texts[texts.indexOf(label) + 1]

    @Test
    fun turnOnFromHealthConnectsAndTheDetailFollows() {
        val activity = AppHost.launch()
        AppHost.click(activity, "tab.health")
        AppHost.turnOn(activity, activity.getString(R.string.health_toggle_on))
        val texts = AppHost.await(activity, activity.getString(R.string.connect_verdict_working_title))
        // Once connected, the text after the working subtitle is the toggle's off label.
        assertEquals(activity.getString(R.string.health_toggle_off), valueOf(texts, activity.getString(R.string.connect_verdict_working_subtitle)))
        assertEquals(activity.getString(R.string.locations_smart_title), valueOf(texts, activity.getString(R.string.health_facts_exit)))
        // "—" stands for no connected time. After connecting, this fact must show a duration
        // instead.
        assertNotEquals("—", valueOf(texts, activity.getString(R.string.health_facts_connected_for)))
    }

    @Test
    fun aReportReachesTheServerWithTheCodeShownAndAFailedSendSaysWhy() {
        val activity = AppHost.launch()
        AppHost.click(activity, "tab.health")
        AppHost.click(activity, "health.reportProblem")
        AppHost.type(activity, "diag.note", "pages stall")
        AppHost.click(activity, "diag.submit")
        AppHost.acceptDataUse(activity)
        AppHost.await(activity, activity.getString(R.string.report_sent_headline))
        val stub = ControlPlaneStub.shared()
        // single() fails unless exactly one ticket exists at the stub.
        val ticket = synchronized(stub.state) { stub.state.supportTickets.values.single() }
        assertEquals(1, ticket.reports)
        // The screen reads the code out with dashes dropped and characters spaced, so "AB-12" is
        // expected as "A B 1 2".
        assertEquals(ticket.code.filter { it != '-' }.toList().joinToString(" "), shownCode(activity))

        // Another report, with the servers out of reach.
        val again = AppHost.launch()
        AppHost.click(again, "tab.health")
        AppHost.click(again, "health.reportProblem")
        // Loopback port 1 has no listener. ControlPlaneStub.shared() runs in finally, as in the
        // other tests, so the setting is restored even when the await fails.
        System.setProperty(ControlPlaneStub.SETTING, "http://127.0.0.1:1")
        try {
            AppHost.click(again, "diag.submit")
            AppHost.await(again, again.getString(R.string.report_fail_unreachable))
        } finally {
            ControlPlaneStub.shared()
        }
    }

    /** The support code the screen shows (read out as its content description). */
    private fun shownCode(activity: Activity): String? =
        ComposeTestSupport.nodes(ComposeTestSupport.composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == "diag.supportCode" }
            .config.getOrNull(SemanticsProperties.ContentDescription)?.single()
}
