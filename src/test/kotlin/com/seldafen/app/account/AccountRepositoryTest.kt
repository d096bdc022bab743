package com.seldafen.app.account

import android.app.Application
import com.seldafen.core.wire.Tier
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account created through the app's own client, against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    companion object {
        /** Robolectric has no Android Keystore; the app's identity needs one from its start. */
        @BeforeClass @JvmStatic
        fun keystore() = KeystoreStandIn.install()
    }

    @Test
    fun createsAnAccountAndReadsItBackUnpaid() {
        ControlPlaneStub.shared()
        val client = DeviceApiClient(RuntimeEnvironment.getApplication() as Application)
        val repository = AccountRepository(client)
        val created = runBlocking { repository.create() }
        assertTrue(created.toString(), created is CreateResult.Created)
        // The app links this device to the number it created.
        val linked = runBlocking { repository.linkCommit((created as CreateResult.Created).accountNumber) }
        assertTrue(linked.toString(), linked is LinkCommit.Done)
        assertEquals(true, runBlocking { repository.meLinked() })
        val entitlement = runBlocking { EntitlementStore(client).refresh(true) }
        assertEquals(Tier.FREE, entitlement.tierOrNull)
    }
}
