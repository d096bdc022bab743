/*
 * Drives the Locations tab from MainActivity. One test searches for a location, picks it and
 * connects, then checks that the stub's newest session records that location. The other pulls the
 * list to refresh, first with the server answering and then with it unreachable, and checks that
 * the list stays and is flagged only when the refresh fails. pullToRefresh synthesizes the drag as
 * raw touch events sent to the decor view.
 */
package com.seldafen.app.locations

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import com.seldafen.app.AppHost
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Locations tab's jobs, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LocationsJobsTest : OnStandIns() {
    @After
    fun tunnelDown() = AppHost.tunnelDown()

    /** Pulls the list down from its top, as the user asks for a refresh. */
    private fun pullToRefresh(activity: Activity) {
        val view = activity.window.decorView
        val x = view.width / 2f
        // The drag starts a quarter of the way down the view, well inside the list.
        val top = view.height / 4f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float, at: Long) =
            MotionEvent.obtain(start, start + at, action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, top, 0)
        // Twenty moves of 40 px, 16 ms apart, carry the finger 800 px in 320 ms. The lift comes at
        // the same depth at 336 ms.
        for (i in 1..20) send(MotionEvent.ACTION_MOVE, top + i * 40f, i * 16L)
        send(MotionEvent.ACTION_UP, top + 800f, 21 * 16L)
        // Settling lets the refresh request run and its answer reach the screen.
        AppHost.settle()
    }

    @Test
    fun pickALocationFromTheSearchAndConnectToIt() {
        val activity = AppHost.launch()
        AppHost.click(activity, "tab.locations")
        // Waiting for Amsterdam makes the catalog load before the search is typed.
        AppHost.await(activity, "Amsterdam")
        AppHost.type(activity, "locations.search", "ams")
        val found = AppHost.screen(activity)
        assertTrue(found.toString(), "Amsterdam" in found)
        // "ams" must filter out non-matching places such as Tokyo.
        assertFalse(found.toString(), "Tokyo" in found)
        AppHost.click(activity, "locations.row.nl-ams")

        AppHost.click(activity, "tab.connect")
        AppHost.await(activity, "Amsterdam")
        AppHost.turnOn(activity, activity.getString(R.string.shell_connect_button))
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))
        val stub = ControlPlaneStub.shared()
        // The newest session at the stub must carry the id of the row that was picked.
        assertTrue(synchronized(stub.state) { stub.state.sessions.values.last().location } == "nl-ams")
    }

    @Test
    fun refreshKeepsTheVerifiedListWhenUnchangedAndWarnsWhenItFails() {
        val activity = AppHost.launch()
        val unverified = activity.getString(R.string.reason_cp_catalog_unsigned_headline)
        AppHost.click(activity, "tab.locations")
        AppHost.await(activity, "Amsterdam")
        // The server answers "unchanged": the verified list stands, unflagged.
        pullToRefresh(activity)
        // A second settle gives the refresh answer time to reach the screen before the checks.
        AppHost.settle()
        assertTrue("Amsterdam" in AppHost.screen(activity))
        assertFalse(unverified in AppHost.screen(activity))

        // The server can't be reached: the list stays, flagged.
        System.setProperty(ControlPlaneStub.SETTING, "http://127.0.0.1:1")
        // ControlPlaneStub.shared() in finally restores the setting even if the await fails.
        try {
            pullToRefresh(activity)
            // The flag appears while Amsterdam is still listed, so the failed refresh keeps the
            // old list.
            val texts = AppHost.await(activity, unverified)
            assertTrue("Amsterdam" in texts)
        } finally {
            ControlPlaneStub.shared()
        }
    }
}
