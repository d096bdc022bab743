/*
 * Sets this app up as an admitted mesh member. An OtherDevice on another account then creates an
 * exit invite, this app enters its code, and the other device approves the pending grant. The test
 * passes once the view model lists an active grant shared with this device, named after the other
 * device. The app's waits run with services = true, while the other device's frames are read
 * through OtherDevice.next.
 */
package com.seldafen.app

import com.seldafen.app.account.CreateResult
import com.seldafen.app.mesh.GrantState
import com.seldafen.app.mesh.MemberState
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.SyncState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Mesh sharing (jobs 21, 22): a share code that a device of another account makes is typed in
 * here; once its sharer approves, the app shows the exit shared with this device.
 */
@RunWith(RobolectricTestRunner::class)
class MeshSharingTest : OnStandIns() {
    private val app get() = RuntimeEnvironment.getApplication() as FvpnApplication

    @Test
    fun aShareCodeMadeOnAnotherDeviceIsAcceptedHere() {
        val graph = app.graph
        // Creates and links a fresh account and refreshes entitlements before the mesh is switched
        // on. The cast fails the test if create returns anything other than Created.
        val created = runBlocking { graph.accountRepository.create() } as CreateResult.Created
        runBlocking { graph.accountRepository.linkCommit(created.accountNumber) }
        runBlocking { graph.entitlementStore.refresh(true) }
        val mesh = MeshViewModel()
        mesh.setMeshOn(true)
        AppHost.idleUntil("this device in its mesh", services = true) {
            mesh.uiState.value.takeIf { it.syncState == SyncState.SYNCED && it.self?.state == MemberState.ADMITTED && it.self?.memberId?.isNotEmpty() == true }
        }

        val laptop = OtherDevice("Laptop")
        laptop.frame { put("t", "invite_create"); put("re", 1); put("exit_member", laptop.memberId); put("scope", "exit") }
        val code = laptop.next("invite")["code"]!!.jsonPrimitive.content

        mesh.enterCode(code)
        // Waits for a state frame whose grants_out is non-empty. The first grant must still be
        // pending before the laptop approves it.
        val grant = laptop.next("state") { (it["grants_out"] as JsonArray).isNotEmpty() }["grants_out"]!!.jsonArray.first().jsonObject
        assertEquals("pending", grant["state"]!!.jsonPrimitive.content)
        laptop.frame { put("t", "grant_approve"); put("grant_id", grant["grant_id"]!!) }

        val shared = AppHost.idleUntil("the shared exit", services = true) { mesh.uiState.value.grantsSharedWithMe.firstOrNull { it.state == GrantState.ACTIVE } }
        assertEquals("Laptop", shared.exitName)
    }
}
