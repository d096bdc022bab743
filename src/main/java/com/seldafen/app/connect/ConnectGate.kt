package com.seldafen.app.connect

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.seldafen.app.onboarding.DataUseScreen
import com.seldafen.app.onboarding.FirstRun
import com.seldafen.app.onboarding.OnboardingStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Decides which gate, if any, stands between a connect tap and the connect:
 * the data-use consent first, then the OS VPN consent.
 */
internal object ConnectGate {
    /** Whether the consent prompt was already shown during this process. */
    @Volatile
    var consentShownThisProcess: Boolean = false

    /** First failed step wins, in presentation order: data use, then VPN consent. */
    fun next(dataUseAccepted: Boolean, needsVpnConsent: Boolean): ConnectGateStep = when {
        // The data-use check runs first, so the VPN consent step is never returned while
        // FirstRun.mayProceed refuses.
        !FirstRun.mayProceed(dataUseAccepted) -> ConnectGateStep.DATA_USE
        needsVpnConsent -> ConnectGateStep.VPN_CONSENT
        else -> ConnectGateStep.PROCEED
    }
}

/**
 * Composable wiring for [ConnectGate]: runs a pending action only after the data-use
 * disclosure ([DataUseScreen] + [OnboardingStore]) and the OS VPN-consent sheet are
 * satisfied.
 *
 * Returns the overlay to render above the screen content (null when no step is shown)
 * and a gate that runs a pending action through the data-use → consent → proceed flow.
 */
@Composable
fun rememberConnectGate(): ConnectGateHandle {
    val context = LocalContext.current
    val store = remember { OnboardingStore.forApp(context) }
    val scope = rememberCoroutineScope()
    // Starts from the cached value so a tap before the store's first emission is not gated on a
    // stale false.
    var accepted by remember { mutableStateOf(OnboardingStore.lastAccepted) }
    // Reads only the first stored value; later store changes are not observed here.
    LaunchedEffect(Unit) { accepted = store.dataUseAccepted.first() }
    var step by remember { mutableStateOf<ConnectGateStep?>(null) }
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Completes only on RESULT_OK: on cancel/reject the pending action must not run.
    // Dismissal clears the pending action rather than leaving it to fire on the next tap.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            step = null
            // Cleared before invoking, so an action that calls the gate again keeps the pending
            // action it sets.
            val action = pending
            pending = null
            action?.invoke()
        } else {
            step = null
            pending = null
        }
    }

    fun proceedNow() {
        step = null
        val action = pending
        pending = null
        action?.invoke()
    }
    fun advance() {
        // VpnService.prepare returns null once consent is granted, so a non-null result means the
        // sheet is still needed.
        when (ConnectGate.next(accepted, VpnService.prepare(context) != null)) {
            ConnectGateStep.DATA_USE -> step = ConnectGateStep.DATA_USE
            ConnectGateStep.VPN_CONSENT -> {
                step = null
                val intent = VpnService.prepare(context)
                if (intent == null) {
                    // Consent is already granted; nothing to show.
                    proceedNow()
                } else {
                    // Marked shown before the OS consent sheet is launched.
                    ConnectGate.consentShownThisProcess = true
                    launcher.launch(intent)
                }
            }
            ConnectGateStep.PROCEED -> proceedNow()
        }
    }

    // Back drops the pending action so it cannot fire on a later tap.
    if (step != null) BackHandler {
        step = null
        pending = null
    }
    val overlay: @Composable (() -> Unit)? = when (step) {
        ConnectGateStep.DATA_USE -> {
            {
                DataUseScreen({
                    // Set synchronously so the advance() below sees acceptance before the store
                    // write finishes.
                    accepted = true
                    scope.launch { store.setDataUseAccepted() }
                    // Re-evaluates from the top, so acceptance moves straight on to consent or to
                    // the action.
                    advance()
                })
            }
        }
        // The consent step draws nothing here; the OS sheet comes from the launcher.
        ConnectGateStep.VPN_CONSENT, ConnectGateStep.PROCEED, null -> null
    }
    // A second call before the flow ends replaces the earlier pending action.
    val gate: (() -> Unit) -> Unit = { proceed ->
        pending = proceed
        advance()
    }
    return ConnectGateHandle(overlay, gate)
}

/**
 * Gate a protected action behind the data-use disclosure. Returns the overlay to render
 * above content plus a `gate` to wrap the action.
 */
@Composable
fun rememberDataUseGate(): DataUseGateHandle {
    val context = LocalContext.current
    val store = remember { OnboardingStore.forApp(context) }
    val scope = rememberCoroutineScope()
    var accepted by remember { mutableStateOf(OnboardingStore.lastAccepted) }
    LaunchedEffect(Unit) { accepted = store.dataUseAccepted.first() }
    var showing by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }

    // System back dismisses the disclosure and drops the action it was gating.
    if (showing) BackHandler {
        showing = false
        pending = null
    }
    val overlay: @Composable (() -> Unit)? = if (showing) {
        {
            DataUseScreen({
                accepted = true
                scope.launch { store.setDataUseAccepted() }
                showing = false
                // Cleared before invoking, for the same re-entry reason as the connect gate.
                val action = pending
                pending = null
                action?.invoke()
            })
        }
    } else null

    val gate: (() -> Unit) -> Unit = { proceed ->
        if (FirstRun.mayProceed(accepted)) {
            proceed()
        } else {
            pending = proceed
            showing = true
        }
    }
    return DataUseGateHandle(overlay, gate)
}
