package com.seldafen.app

import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.BeforeClass

/** A test class whose app runs against the stand-ins, which are up before the application starts (it reads the keystore and may call the server). */
abstract class OnStandIns {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }
}
