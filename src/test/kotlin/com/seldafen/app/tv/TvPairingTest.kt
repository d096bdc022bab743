package com.seldafen.app.tv

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The TV's "Sign in with your phone", in a class of its own: it needs a process where data use
 * was never accepted.
 */
@RunWith(RobolectricTestRunner::class)
class TvPairingTest : OnStandIns() {
    @Test
    fun backLeavesTheDataUsePromptThenTheCodeShowsAndAClaimSignsIn() {
        val activity = AppHost.launch(tv = true)
        val agree = activity.getString(R.string.onboarding_data_use_accept)
        AppHost.click(activity, "tv.tab.account")
        AppHost.click(activity, "tv.account.pair")
        AppHost.await(activity, agree)
        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.settle()
        val after = AppHost.screen(activity)
        assertFalse(after.toString(), agree in after)
        assertTrue(after.toString(), activity.getString(R.string.tv_pairing_title) in after)

        activity.onBackPressedDispatcher.onBackPressed()
        AppHost.settle()
        TvPairing.pairAndClaim(activity)
    }
}

/** "Sign in with your phone" as the user does it on the TV, with the phone's part done on the stand-in. */
internal object TvPairing {
    /**
     * Opens the pairing from the account tab (accepting data use where asked), then claims the code
     * shown as a phone holding an account does (on the control-plane stand-in: the TV joins a new
     * account); waits until the TV is signed in. The account's number.
     */
    fun pairAndClaim(activity: Activity): String {
        AppHost.click(activity, "tv.tab.account")
        AppHost.click(activity, "tv.account.pair")
        AppHost.acceptDataUse(activity)
        return claim(activity)
    }

    /** Claims the code that the open pairing shows, as [pairAndClaim] does; waits until the TV is signed in. The account's number. */
    fun claim(activity: Activity): String {
        AppHost.await(activity, activity.getString(R.string.tv_pairing_instructions))
        val code = ComposeTestSupport.nodes(ComposeTestSupport.composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.TestTag) == "tv.pairing.code" }
            .config[SemanticsProperties.Text].first().text.uppercase().filter { it.isLetterOrDigit() }
        val state = ControlPlaneStub.shared().state
        val number = synchronized(state) {
            val pair = state.pairCodes.remove(code) ?: error("the server holds no pairing code $code")
            state.newAccount().also { state.link(state.devices.getValue(pair.deviceHash), it) }.number
        }
        // Back on the account tab, which offers a signed-in TV its delete.
        AppHost.await(activity, activity.getString(R.string.tv_account_delete))
        return number
    }
}
