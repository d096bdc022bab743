package com.seldafen.app.paywall

import android.app.Activity
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.find
import com.seldafen.app.FvpnApplication
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.app.account.CreateResult
import com.seldafen.stubs.server.ControlPlaneStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The paywall (job 20), with billing that answers unpaid: the web checkout signed out and signed
 * in, restoring purchases, and the upsell of a premium location.
 */
@RunWith(RobolectricTestRunner::class)
class PaywallTest : OnStandIns() {
    private val app get() = RuntimeEnvironment.getApplication() as FvpnApplication

    /**
     * Opens the account screen, signed out: the app keeps its account across the tests of this
     * class (one process), so a test that left one signed in is signed out first.
     */
    private fun openAccountSignedOut(activity: Activity) {
        AppHost.click(activity, "Open account")
        if (ComposeTestSupport.scrollTo(activity.window.decorView, "account.identity.signout") != null) {
            AppHost.click(activity, "account.identity.signout")
            AppHost.await(activity, activity.getString(R.string.account_identity_noAccount))
        }
    }

    @Test
    fun signedOutCheckoutCreateAccountOpensAccountCreation() {
        val activity = AppHost.launch()
        val view = activity.window.decorView
        openAccountSignedOut(activity)
        AppHost.click(activity, "Upgrade")
        AppHost.click(activity, "Continue to checkout")
        AppHost.click(activity, "paywall.web.createAccount")
        AppHost.settleUntil("account.create") { find(composeRoot(view), "account.create", clickable = false) != null }
    }

    @Test
    fun signedInTheWebCheckoutStartsAndThePlanStaysFree() {
        val activity = AppHost.launch()
        openAccountSignedOut(activity)
        val created = runBlocking { app.graph.accountRepository.create() } as CreateResult.Created
        runBlocking { app.graph.accountRepository.linkCommit(created.accountNumber) }
        AppHost.click(activity, "account.plan.upgrade")
        AppHost.click(activity, activity.getString(R.string.paywall_web_cta))
        AppHost.await(activity, activity.getString(R.string.paywall_web_paying))

        // The stand-in holds a checkout for this account, and its page opened in the browser.
        val stub = ControlPlaneStub.shared()
        val checkout = synchronized(stub.state) {
            val account = stub.state.account(created.accountNumber)!!
            stub.state.checkouts.values.single { it.accountId == account.id }
        }
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains(checkout.ref))

        // Payment never completes: back on the account, the plan is Free.
        activity.onBackPressed()
        AppHost.await(activity, activity.getString(R.string.account_tier_free))
    }

    @Test
    fun restoringFindsNothingToRestore() {
        val paywall = app.graph.paywallViewModel()
        paywall.restore()
        AppHost.settleUntil("the restore's outcome") { paywall.restoreUi.value is RestoreUi.Outcome }
        assertEquals(app.getString(R.string.paywall_restore_none), (paywall.restoreUi.value as RestoreUi.Outcome).headline)
    }

    @Test
    fun aPremiumLocationOpensThePaywall() {
        val activity = AppHost.launch()
        AppHost.click(activity, "tab.locations")
        AppHost.click(activity, "Tokyo")
        AppHost.settleUntil("the upsell") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ComposeTestSupport.click(ShadowDialog.getLatestDialog().window!!.decorView, "upsell.openPaywall")
        AppHost.await(activity, activity.getString(R.string.paywall_web_cta))
    }
}
