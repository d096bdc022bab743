package com.seldafen.app.account.ip

import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport.awaitTag
import com.seldafen.app.ComposeTestSupport.click
import com.seldafen.app.MainActivity
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A free device, signed out, reaches the dedicated-address offer; its Continue asks it to sign in first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class DedicatedIpTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }

    @Test
    fun signedOutOfferContinueOpensSignIn() {
        AppHost.pauseFrames()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        click(view, "Open account")
        click(view, "account.ip.open")
        click(view, "ip.offer.continue")
        awaitTag(view, "account.link")
    }
}
