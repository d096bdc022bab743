package com.seldafen.app.assistant

import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The assistant's reply that asks to share diagnostics (a `diag_request` block, the last reply of
 * the kept conversation) shows its card, with Share and Not now; Share asks for consent, and Send
 * shares.
 */
@RunWith(RobolectricTestRunner::class)
class AskDiagCardTest : OnStandIns() {
    companion object {
        const val REPLY = """{"v":1,"ctx":"c1","turn_id":"t1","mode":"full","limits":{"turns_left_today":40,"conversation_turns_left":10},
            "blocks":[{"type":"diag_request","why_key":"ask.diag.why.connect_trouble","fallback":"Share diagnostics?","scope":["session"]}]}"""
    }

    @Test
    fun shareDiagnosticsCardSharesAfterConsent() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking { AskTranscriptStore.forApp(app).recordCompletedTurn("c1", REPLY) }
        val activity = AppHost.launch()
        AppHost.click(activity, "shell.askEntry")
        AppHost.await(activity, app.getString(R.string.ask_card_not_now))
        AppHost.click(activity, app.getString(R.string.ask_card_diag_share))
        AppHost.settleUntil("the consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ComposeTestSupport.click(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.ask_diag_send))
        AppHost.await(activity, app.getString(R.string.genui_ask_diag_shared))
    }
}
