package com.seldafen.app.paywall

import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.find
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed out, the paywall's web checkout needs an account; its "Create an account" opens account creation. */
@RunWith(RobolectricTestRunner::class)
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
        val activity = AppHost.launch()
        val view = activity.window.decorView
        AppHost.click(activity, "Open account")
        AppHost.click(activity, "Upgrade")
        AppHost.click(activity, "Continue to checkout")
        AppHost.click(activity, "paywall.web.createAccount")
        AppHost.settleUntil("account.create") { find(composeRoot(view), "account.create", clickable = false) != null }
    }
}
