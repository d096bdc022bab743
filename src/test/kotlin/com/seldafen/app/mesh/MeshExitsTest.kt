package com.seldafen.app.mesh

import androidx.compose.ui.semantics.SemanticsActions
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.OtherDevice
import com.seldafen.app.R
import com.seldafen.app.mesh.MeshSteps.launchOnANewAccount
import com.seldafen.app.mesh.MeshSteps.meshOn
import com.seldafen.app.mesh.MeshSteps.rows
import com.seldafen.app.mesh.MeshSteps.stateOf
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** The account's other devices as exits (job 23): picked on the Locations tab, and their failover order in Settings. */
@RunWith(RobolectricTestRunner::class)
class MeshExitsTest : OnStandIns() {
    @Test
    fun anExitPickedOnLocationsCarriesTheTunnelAndSettingsOrdersTheExits() {
        val (activity, number) = launchOnANewAccount()
        // The VPN consent given before: the mesh's own interface needs it.
        ShadowVpnService.setPrepareResult(null)
        meshOn(activity)
        // Two more devices of the account, admitted here, each offered as an exit.
        val (desk, laptop) = listOf("Desk", "Laptop").map { name ->
            OtherDevice(name, number).also { device ->
                AppHost.await(activity, name)
                AppHost.click(activity, "mesh.pending.${device.memberId}.allow")
                stateOf(device) { f -> f.rows("members").any { it["member_id"]!!.jsonPrimitive.content == device.memberId } }
                device.frame { put("t", "set_self"); put("exit_on", true) }
            }
        }

        AppHost.click(activity, "tab.locations")
        AppHost.await(activity, activity.getString(R.string.mesh_locations_myExits))
        AppHost.click(activity, "mesh.myExits.${desk.memberId}")
        AppHost.settleUntil("the tunnel through Desk") { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED }
        // The connect screen says so, as it does for a server location.
        AppHost.click(activity, "tab.connect")
        AppHost.await(activity, activity.getString(R.string.connect_state_protected))

        // Settings: the exits fail over (as the servers' automatic switch is on), Laptop first.
        AppHost.click(activity, "tab.settings")
        AppHost.click(activity, "mesh.failover.edit")
        // Tapped in place: scrolling the editor away would end the edit.
        listOf("mesh.failover.order.${laptop.memberId}.up", "mesh.failover.edit").forEach { tag ->
            ComposeTestSupport.find(ComposeTestSupport.composeRoot(activity.window.decorView), tag)!!.config[SemanticsActions.OnClick].action!!.invoke()
            AppHost.settle()
        }
        AppHost.settleUntil("the exit order") { TunnelMesh.snapshot.value?.order == listOf(laptop.memberId, desk.memberId) }
    }
}
