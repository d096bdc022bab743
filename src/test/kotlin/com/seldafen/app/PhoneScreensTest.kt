/*
 * Launches the main activity under Robolectric and finds nodes by test tag, walking the unmerged
 * semantics tree with ComposeTestSupport. The phone shell must show the connect ring and five
 * tabs. Clicking the devices tab must bring up the devices list and search. A TV launch must show
 * three rail tabs and the connect details text.
 */
package com.seldafen.app

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.idle
import com.seldafen.app.ComposeTestSupport.nodes
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone shell's Connect and Devices screens, and the TV shell's rail and connect screen. */
@RunWith(RobolectricTestRunner::class)
class PhoneScreensTest {
    private fun tagged(root: ViewRootForTest, tag: String): SemanticsNode? =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun tags(root: ViewRootForTest): List<String> =
        nodes(root.semanticsOwner.unmergedRootSemanticsNode).mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    @Test
    fun connectShowsTheRingAndTheTabs() {
        val activity = AppHost.launch()
        val root = composeRoot(activity.window.decorView)
        assertNotNull(tagged(root, "connect.ring"))
        listOf("tab.connect", "tab.locations", "tab.devices", "tab.health", "tab.settings")
            .forEach { assertNotNull(it, tagged(root, it)) }
    }

    @Test
    fun devicesTabShowsTheList() {
        val activity = AppHost.launch()
        val root = composeRoot(activity.window.decorView)
        val tab = tagged(root, "tab.devices")!!
        // Invokes the tab's click action directly rather than through a scroll-and-click helper.
        // idle then runs the looper and lays out the roots, so the new screen's nodes appear under
        // the same root.
        tab.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        // The failure message lists every tag found, which shows the screen that was reached
        // instead.
        assertNotNull(tags(root).toString(), tagged(root, "devices.list"))
        assertNotNull(tagged(root, "devices.search"))
    }

    @Test
    fun tvShowsTheRailAndItsConnectScreen() {
        val activity = AppHost.launch(tv = true)
        val root = composeRoot(activity.window.decorView)
        listOf("tv.tab.connect", "tv.tab.locations", "tv.tab.account").forEach { assertNotNull(it, tagged(root, it)) }
        assertTrue(activity.getString(R.string.tv_connect_details) in ComposeTestSupport.texts(root))
    }
}
