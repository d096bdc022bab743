package com.seldafen.app.mesh

import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.OtherDevice
import com.seldafen.app.R
import com.seldafen.app.mesh.MeshSteps.exitOn
import com.seldafen.app.mesh.MeshSteps.launchOnANewAccount
import com.seldafen.app.mesh.MeshSteps.meshOn
import com.seldafen.app.mesh.MeshSteps.rows
import com.seldafen.app.mesh.MeshSteps.stateOf
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mesh on the Devices tab (job 21): on and off, a member approved, this device as an exit and its public name. */
@RunWith(RobolectricTestRunner::class)
class MeshDevicesTest : OnStandIns() {
    @Test
    fun aMemberIsApprovedAndThisDeviceOffersItsExitUnderItsName() {
        val (activity, number) = launchOnANewAccount()
        meshOn(activity)

        // A second device of the account asks to join; allowed here, it is among my devices.
        val laptop = OtherDevice("Laptop", number)
        AppHost.await(activity, "Laptop")
        AppHost.click(activity, "mesh.pending.${laptop.memberId}.allow")
        stateOf(laptop) { f -> f.rows("members").any { it["member_id"]!!.jsonPrimitive.content == laptop.memberId } }
        AppHost.settleUntil("Laptop among my devices") {
            ComposeTestSupport.scrollTo(activity.window.decorView, "mesh.myDevices.${laptop.memberId}", clickable = false) != null
        }
        // Its full mesh name, from the label the server gives it.
        AppHost.settleUntil("Laptop's full name") { AppHost.screen(activity).any { Regex("^laptop\\.[0-9a-f]{32}\\.mesh\\.example").containsMatchIn(it) } }

        // This device as an exit, under its name: the other device sees both.
        exitOn(activity)
        AppHost.click(activity, "mesh.thisDevice.publicNameSwitch")
        stateOf(laptop) { f ->
            f.rows("members").any { it["member_id"]!!.jsonPrimitive.content != laptop.memberId && it["exit_on"]!!.jsonPrimitive.boolean && it["public_name"]!!.jsonPrimitive.boolean }
        }

        // Off: the mesh's part of the tab closes.
        AppHost.click(activity, "mesh.thisDevice.meshSwitch")
        AppHost.await(activity, activity.getString(R.string.mesh_devices_connectMyDevices_needsAccount))
    }
}
