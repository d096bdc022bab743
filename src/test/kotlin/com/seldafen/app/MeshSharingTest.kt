package com.seldafen.app

import android.os.Looper
import com.seldafen.app.account.CreateResult
import com.seldafen.app.mesh.GrantState
import com.seldafen.app.mesh.MemberState
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.mesh.SyncState
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Mesh sharing (jobs 21, 22): a share code that a device of another account makes is typed in
 * here; once its sharer approves, the app shows the exit shared with this device.
 */
@RunWith(RobolectricTestRunner::class)
class MeshSharingTest {
    private val app get() = RuntimeEnvironment.getApplication() as FvpnApplication

    @Test
    fun aShareCodeMadeOnAnotherDeviceIsAcceptedHere() {
        val graph = app.graph
        val created = runBlocking { graph.accountRepository.create() } as CreateResult.Created
        runBlocking { graph.accountRepository.linkCommit(created.accountNumber) }
        runBlocking { graph.entitlementStore.refresh(true) }
        val mesh = MeshViewModel()
        mesh.setMeshOn(true)
        await("this device in its mesh") {
            mesh.uiState.value.takeIf { it.syncState == SyncState.SYNCED && it.self?.state == MemberState.ADMITTED && it.self?.memberId?.isNotEmpty() == true }
        }

        val laptop = OtherDevice("Laptop")
        laptop.frame { put("t", "invite_create"); put("re", 1); put("exit_member", laptop.memberId); put("scope", "exit") }
        val code = laptop.next("invite")["code"]!!.jsonPrimitive.content

        mesh.enterCode(code)
        val grant = laptop.next("state") { (it["grants_out"] as JsonArray).isNotEmpty() }["grants_out"]!!.jsonArray.first().jsonObject
        assertEquals("pending", grant["state"]!!.jsonPrimitive.content)
        laptop.frame { put("t", "grant_approve"); put("grant_id", grant["grant_id"]!!) }

        val shared = await("the shared exit") { mesh.uiState.value.grantsSharedWithMe.firstOrNull { it.state == GrantState.ACTIVE } }
        assertEquals("Laptop", shared.exitName)
    }

    private fun <T : Any> await(what: String, found: () -> T?): T {
        val until = System.currentTimeMillis() + 30_000
        while (true) {
            found()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            AppHost.runStartedServices()
            Thread.sleep(20)
        }
    }

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }
}
