package com.seldafen.app

import androidx.compose.ui.semantics.SemanticsActions
import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.find
import com.seldafen.app.ComposeTestSupport.idle
import com.seldafen.app.ComposeTestSupport.texts
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): launches MainActivity under Robolectric with the control-plane and
 * native stand-ins, clicks through `-Dstart.click` (test tags or labels, comma-separated; `back`
 * presses back, `consent` answers the VPN-consent sheet with OK), prints
 * the screen's text and writes its picture to target/screenshots/. `-Dstart.tv=true` opens the TV shell.
 * Not a test (surefire runs it only when named with -Dtest=Start).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        /** Before the application starts, which reads the keystore and may call the server. */
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }

    @Test
    fun start() {
        RuntimeEnvironment.setQualifiers(if (System.getProperty("start.tv") == "true") "+w960dp-h540dp-land-television" else "+w411dp-h914dp")
        AppHost.pauseFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val steps = System.getProperty("start.click").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        settle()
        show(activity, 0, "start")
        for ((i, step) in steps.withIndex()) {
            if (step == "back") {
                activity.onBackPressedDispatcher.onBackPressed()
            } else if (step == "consent") {
                AppHost.answerVpnConsent(activity)
            } else {
                val node = find(composeRoot(activity.window.decorView), step) ?: error("nothing to click named '$step' on this screen")
                node.config[SemanticsActions.OnClick].action!!.invoke()
            }
            settle()
            show(activity, i + 1, step)
        }
    }

    /** Lets the app work: runs the service intents it starts (Robolectric starts none) and idles. */
    private fun settle() {
        repeat(20) {
            idle()
            Thread.sleep(50)
            AppHost.runStartedServices()
        }
    }

    private fun show(activity: MainActivity, n: Int, name: String) {
        println("---- screen after '$name' ----")
        // Pictures need Robolectric's native graphics (the pom's start-pictures profile, where its runtime has a library).
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") println("no picture: Robolectric's native graphics runtime has no library for this machine")
        else runCatching { ComposeTestSupport.savePng(activity.window.decorView, "start-$n-${name.replace(Regex("\\W"), "_")}") }
            .onSuccess { println("picture: $it") }
            .onFailure { println("no picture: $it") }
        idle()
        texts(composeRoot(activity.window.decorView)).forEach { println(it) }
    }
}
