package com.seldafen.app

import com.seldafen.app.ComposeTestSupport.composeRoot
import com.seldafen.app.ComposeTestSupport.idle
import com.seldafen.app.ComposeTestSupport.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): launches MainActivity under Robolectric with the control-plane and
 * native stand-ins, clicks through `-Dstart.click` (test tags or labels, comma-separated; `back`
 * presses back, `consent` answers the VPN-consent sheet with OK, `field=text` types into a field), prints
 * the screen's text and writes its picture to target/screenshots/. `-Dstart.tv=true` opens the TV shell.
 * Not a test (surefire runs it only when named with -Dtest=Start).
 */
@RunWith(RobolectricTestRunner::class)
class Start : OnStandIns() {
    @Test
    fun start() {
        val activity = AppHost.launch(tv = System.getProperty("start.tv") == "true")
        val steps = System.getProperty("start.click").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        show(activity, 0, "start")
        for ((i, step) in steps.withIndex()) {
            if (step == "back") {
                activity.onBackPressedDispatcher.onBackPressed()
            } else if (step == "consent") {
                AppHost.answerVpnConsent(activity)
            } else if ('=' in step) {
                ComposeTestSupport.type(activity.window.decorView, step.substringBefore('='), step.substringAfter('='))
            } else {
                ComposeTestSupport.click(activity.window.decorView, step)
            }
            AppHost.settle()
            show(activity, i + 1, step)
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
