package com.seldafen.app.account.ip

import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.find
import com.seldafen.app.OnStandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A free device, signed out, reaches the dedicated-address offer; its Continue asks it to sign in first. */
@RunWith(RobolectricTestRunner::class)
class DedicatedIpTest : OnStandIns() {
    @Test
    fun signedOutOfferContinueOpensSignIn() {
        val activity = AppHost.launch()
        val view = activity.window.decorView
        AppHost.click(activity, "Open account")
        AppHost.click(activity, "account.ip.open")
        AppHost.click(activity, "ip.offer.continue")
        AppHost.settleUntil("account.link") { find(composeRoot(view), "account.link", clickable = false) != null }
    }
}
