package com.seldafen.app.paywall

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

/** Signed out, the paywall's web checkout needs an account; its "Create an account" opens account creation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PaywallTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }

    @Test
    fun signedOutCheckoutCreateAccountOpensAccountCreation() {
        AppHost.pauseFrames()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        click(view, "Open account")
        click(view, "Upgrade")
        click(view, "Continue to checkout")
        click(view, "paywall.web.createAccount")
        awaitTag(view, "account.create")
    }
}
