package com.seldafen.app

import android.app.Activity
import android.app.Service
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.tunnel.service.TunnelRuntime
import java.time.Duration
import java.util.WeakHashMap
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** The host's part that Robolectric leaves out, done as Android does it, for the start command and the tests. */
object AppHost {
    private val live = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private val lastStart = WeakHashMap<Service, Int>()

    /** Launches MainActivity on a phone (or, with [tv], a TV, which declares the leanback feature as every Android TV does) and lets it settle. */
    fun launch(tv: Boolean = false): MainActivity {
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h540dp-land-television" else "+w411dp-h914dp")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        pauseFrames()
        resumeUiDispatcher()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /** Lets the app work: runs the service intents it starts (Robolectric starts none) and idles. */
    fun settle() = repeat(20) {
        ComposeTestSupport.idle()
        Thread.sleep(50)
        runStartedServices()
    }

    /** The texts on [activity]'s screen. */
    fun screen(activity: Activity): List<String> = ComposeTestSupport.texts(ComposeTestSupport.composeRoot(activity.window.decorView))

    /** Settles until [text] shows on [activity]'s screen (or, whole, further down it), up to 30 s; the screen's texts. */
    fun await(activity: Activity, text: String): List<String> {
        val until = System.currentTimeMillis() + 30_000
        while (true) {
            val texts = screen(activity)
            if (texts.any { text in it }) return texts
            // Further down the screen's list, as a user would scroll.
            if (ComposeTestSupport.scrollTo(activity.window.decorView, text, clickable = false) != null) {
                return screen(activity)
            }
            check(System.currentTimeMillis() < until) { "'$text' never showed; the screen: $texts" }
            settle()
        }
    }

    /** Clicks [name] on [activity]'s screen and lets the app work. */
    fun click(activity: Activity, name: String) {
        ComposeTestSupport.click(activity.window.decorView, name)
        settle()
    }

    /** Types [text] into the field [field] on [activity]'s screen. */
    fun type(activity: Activity, field: String, text: String) = ComposeTestSupport.type(activity.window.decorView, field, text)

    /** Accepts the data-use disclosure where it shows (it shows once, before the first protected action). */
    fun acceptDataUse(activity: Activity) {
        val agree = activity.getString(R.string.onboarding_data_use_accept)
        if (agree in screen(activity)) click(activity, agree)
    }

    /** Turns the tunnel on with [control] as the user does: the data-use disclosure where it shows, the VPN consent where it is asked. */
    fun turnOn(activity: Activity, control: String) {
        click(activity, control)
        acceptDataUse(activity)
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) answerVpnConsent(activity)
        settle()
    }

    /**
     * Runs the service intents the app has started: one live instance per service takes them, and
     * an instance that stopped itself (with stopSelf(id), only while id is its last start's) is
     * destroyed, so the next start makes a new one.
     */
    fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives each test a new application: an earlier test's service takes no more intents.
        live.values.removeAll { it.get().application !== app }
        while (true) {
            val next = shadowOf(app).nextStartedService ?: break
            val name = next.component!!.className
            val service = live.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), next).create()
            }
            lastStart[service.get()] = ++startId
            service.withIntent(next).startCommand(0, startId)
            shadowOf(Looper.getMainLooper()).idle()
        }
        live.values.removeAll { service ->
            val shadow = shadowOf(service.get())
            // As Android does, stopSelf(id) is refused once a later start was handed in, and the service runs on.
            if (shadow.isStoppedBySelf && shadow.stopSelfId != 0 && shadow.stopSelfId != lastStart[service.get()]) {
                ReflectionHelpers.setField(shadow, "selfStopped", false)
                ReflectionHelpers.setField(shadow, "stopSelfId", 0)
            }
            shadow.isStoppedBySelf.also { if (it) service.destroy() }
        }
    }

    /** Lets the app work until [done] holds: idles the looper and runs the service intents it starts. */
    fun settleUntil(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 60_000
        while (true) {
            ComposeTestSupport.idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            runStartedServices()
            Thread.sleep(50)
        }
    }

    /** Idles the main looper until [found] gives a value, up to 30 s, and gives it; with [services], runs the service intents the app starts meanwhile. */
    fun <T : Any> idleUntil(what: String, services: Boolean = false, found: () -> T?): T {
        val until = System.currentTimeMillis() + 30_000
        while (true) {
            found()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            if (services) runStartedServices()
            Thread.sleep(20)
        }
    }

    /**
     * Takes the tunnel down and lets its service stop itself. The app's process (its objects and
     * stores) outlives one test of a class, so a test that connects ends with this.
     */
    fun tunnelDown() {
        TunnelRuntime.disconnect(RuntimeEnvironment.getApplication())
        val until = System.currentTimeMillis() + 30_000
        do settle() while ((live.isNotEmpty() || TunnelRuntime.status.value != TunnelHostStatus.DISCONNECTED) && System.currentTimeMillis() < until)
    }

    /** Answers the VPN-consent sheet that [activity] opened with OK; from then on consent is held. */
    fun answerVpnConsent(activity: Activity) {
        val sheet = shadowOf(activity).nextStartedActivityForResult ?: error("no VPN-consent sheet is open")
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(sheet.intent, Activity.RESULT_OK, null)
    }

    /**
     * Compose's main-thread dispatcher outlives a test, but Robolectric empties the main looper
     * between tests: a dispatch it had posted as one test ended is lost, and it waits on that post
     * for ever (no later screen moves). Runs the lost dispatch, as its post would have.
     */
    private fun resumeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val dispatch = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (dispatch.get(dispatcher) as Choreographer.FrameCallback).doFrame(SystemClock.uptimeMillis() * 1_000_000)
    }

    /**
     * Pauses the Choreographer at a fixed frame time: otherwise each animation frame runs at once
     * and moves the clock, and the looper never idles while the ring animates.
     */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }
}
