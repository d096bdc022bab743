package com.seldafen.app.mesh

import android.app.Activity
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.FvpnApplication
import com.seldafen.app.MainActivity
import com.seldafen.app.OtherDevice
import com.seldafen.app.R
import com.seldafen.app.account.CreateResult
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The steps the mesh's job tests share. The mesh lives in the process (TunnelMesh and its host),
 * so each class keeps one test method.
 */
internal object MeshSteps {
    /** Launches the app and links it to a new account, made through the app's own AccountRepository; the account's number. */
    fun launchOnANewAccount(): Pair<MainActivity, String> {
        val activity = AppHost.launch()
        val graph = (RuntimeEnvironment.getApplication() as FvpnApplication).graph
        val created = runBlocking { graph.accountRepository.create() } as CreateResult.Created
        runBlocking { graph.accountRepository.linkCommit(created.accountNumber) }
        runBlocking { graph.entitlementStore.refresh(true) }
        return activity to created.accountNumber
    }

    /** Turns the mesh on from the Devices tab and waits until this device is in it. */
    fun meshOn(activity: Activity) {
        AppHost.click(activity, "tab.devices")
        AppHost.click(activity, "mesh.thisDevice.meshSwitch")
        AppHost.await(activity, activity.getString(R.string.mesh_devices_useAsExit))
    }

    /** Turns this device's exit on from the Devices tab, through the dialog's confirmation. */
    fun exitOn(activity: Activity) {
        AppHost.click(activity, "mesh.thisDevice.exitSwitch")
        clickInDialog("mesh.enableExit.turnOn")
    }

    /** Clicks [name] in the dialog that shows. */
    fun clickInDialog(name: String) {
        AppHost.settleUntil("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ComposeTestSupport.click(ShadowDialog.getLatestDialog().window!!.decorView, name)
        AppHost.settle()
    }

    /** The next state frame [other] gets that [accepts], while the app works. */
    fun stateOf(other: OtherDevice, accepts: (JsonObject) -> Boolean): JsonObject =
        other.next("state", { ComposeTestSupport.idle(); AppHost.runStartedServices() }, accepts)

    /** The rows a state frame lists under [key] ("members", "grants_in", ...). */
    fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as JsonArray).map { it.jsonObject }
}
