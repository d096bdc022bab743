/*
 * Shares this device's exit through an invite and follows the grant from both sides: the mesh and
 * exit go on, the share flow produces a code, a device of another account redeems it, and this
 * device approves and then stops sharing. The other device's view is read only from the state
 * frames that stateOf waits for. Each step in this app's UI is therefore confirmed by the grant's
 * state there, first pending, then active, then gone. The mesh lives in the process, so the class
 * keeps a single test.
 */
package com.seldafen.app.mesh

import androidx.compose.ui.semantics.SemanticsProperties
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.OtherDevice
import com.seldafen.app.mesh.MeshSteps.clickInDialog
import com.seldafen.app.mesh.MeshSteps.exitOn
import com.seldafen.app.mesh.MeshSteps.launchOnANewAccount
import com.seldafen.app.mesh.MeshSteps.meshOn
import com.seldafen.app.mesh.MeshSteps.rows
import com.seldafen.app.mesh.MeshSteps.stateOf
import com.seldafen.tunnel.mesh.TunnelMesh
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing this device's exit (job 22): an invite's code, redeemed by another account's device, approved, then stopped. */
@RunWith(RobolectricTestRunner::class)
class MeshInviteTest : OnStandIns() {
    @Test
    fun anInvitesCodeRedeemedElsewhereIsApprovedThenStopped() {
        // Only the activity is kept; the account number is not needed, because the redeeming
        // device belongs to a different account.
        val (activity) = launchOnANewAccount()
        meshOn(activity)
        exitOn(activity)
        AppHost.click(activity, "devices.self.share")
        AppHost.click(activity, "mesh.consent.understand")
        AppHost.type(activity, "mesh.share.label", "Ana")
        AppHost.click(activity, "mesh.share.next")
        AppHost.click(activity, "mesh.share.next")
        AppHost.click(activity, "mesh.share.send")
        AppHost.click(activity, "mesh.share.showCode")
        // single() fails the test unless the code node carries exactly one text.
        val code = ComposeTestSupport.find(ComposeTestSupport.composeRoot(activity.window.decorView), "mesh.share.code", clickable = false)!!
            .config[SemanticsProperties.Text].single().text

        // A device of another account redeems the code; its grant waits for this device.
        val friend = OtherDevice("Ana's phone")
        // The code reaches the other device as a raw invite_accept frame, not through any screen
        // of this app.
        friend.frame { put("t", "invite_accept"); put("code", code) }
        stateOf(friend) { f -> f.rows("grants_in").singleOrNull()?.get("state")?.jsonPrimitive?.content == "pending" }

        // Account → Sharing: approved, then this exit no longer shared.
        AppHost.click(activity, "mesh.share.done")
        AppHost.click(activity, "tab.connect")
        AppHost.click(activity, "Open account")
        AppHost.click(activity, "account.sharing")
        AppHost.click(activity, "sharing.grant.approve")
        stateOf(friend) { f -> f.rows("grants_in").singleOrNull()?.get("state")?.jsonPrimitive?.content == "active" }
        AppHost.await(activity, "Ana · 1 device · until")
        // The stop button's tag carries this device's mesh name, read from TunnelMesh's snapshot;
        // a missing snapshot or self entry fails here with a null error.
        AppHost.click(activity, "mesh.sharing.stopSharing.${TunnelMesh.snapshot.value!!.self!!.name}")
        clickInDialog("mesh.sharing.stopSharing.confirm")
        // Stopping removes the grant outright, so the friend's incoming grants end empty rather
        // than in some further state.
        stateOf(friend) { f -> f.rows("grants_in").isEmpty() }
    }
}
